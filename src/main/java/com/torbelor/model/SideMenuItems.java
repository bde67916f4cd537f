/*
 * Maps one side-menu row to a database table through ORMLite, with a getter and setter for each
 * column. SideMenuItemsHandler fills these objects from server JSON and then creates or updates
 * them by primary key.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * No table name is given, so ORMLite derives it from the class name, and renaming the class
 * changes the table it uses.
 */
@DatabaseTable
public class SideMenuItems {

	/**
	 * Primary key used by queryForId. The handler stores the server's sideMenuItemID both here and
	 * in uniqueID, so the two hold the same value for imported rows.
	 */
	@DatabaseField(id = true)
	Integer sideMenuItemID;
	@DatabaseField
	Integer libraryID;
	@DatabaseField
	Integer presetID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String name;
	@DatabaseField
	String key;
	@DatabaseField
	String type;
	@DatabaseField
	Integer url_id;
	@DatabaseField
	String imageType;
	@DatabaseField
	String image;
	/**
	 * Integer flag rather than boolean. The handler copies the server's alwaysShow value
	 * unchanged.
	 */
	@DatabaseField
	Integer alwaysShow;
	/**
	 * The handler writes 0 when the server sends null for deleted, so imported rows always hold a
	 * number here.
	 */
	@DatabaseField
	Integer deleted;
	@DatabaseField
	String update_date;
	/**
	 * The handler resets this to 0 on every import from the server.
	 */
	@DatabaseField
	Integer synced_status;

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getSideMenuItemID() {
		return sideMenuItemID;
	}

	public void setSideMenuItemID(Integer sideMenuItemID) {
		this.sideMenuItemID = sideMenuItemID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getLibraryID() {
		return libraryID;
	}

	public void setLibraryID(Integer libraryID) {
		this.libraryID = libraryID;
	}

	public Integer getPresetID() {
		return presetID;
	}

	public void setPresetID(Integer presetID) {
		this.presetID = presetID;
	}

	public Integer getUrl_id() {
		return url_id;
	}

	public void setUrl_id(Integer url_id) {
		this.url_id = url_id;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Integer getAlwaysShow() {
		return alwaysShow;
	}

	public void setAlwaysShow(Integer alwaysShow) {
		this.alwaysShow = alwaysShow;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public String getUpdate_date() {
		return update_date;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}

	public Integer getSynced_status() {
		return synced_status;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

}
