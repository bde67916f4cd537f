/*
 * Maps one stored home page row for ORMLite: each annotated field is a column, uniqueID is the
 * primary key, and the table name comes from the class. HomePageRowsHandler fills every field from
 * a server JSON row and upserts it by uniqueID; the accessors read and write the fields directly.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class HomePageRows 
{
	/**
	 * Primary key used by queryForId; the handler sets it from the JSON "id" value.
	 */
	@DatabaseField(id=true)
	Integer uniqueID;
	
	@DatabaseField
	Integer primaryGroupID;
	
	@DatabaseField
	String deviceType;
	
	/**
	 * button1 to button4 are stored exactly as the integers in the JSON keys of the same names.
	 */
	@DatabaseField
	Integer button1;
	
	@DatabaseField
	Integer button2;
	
	@DatabaseField
	Integer button3;
	
	@DatabaseField
	Integer button4;
	
	@DatabaseField
	Integer rowConfiguration;
	
	@DatabaseField
	Integer priority;
				
	/**
	 * The handler stores 0 here when the JSON value is null or absent.
	 */
	@DatabaseField
	Integer deleted;
    
	/**
	 * Kept as the raw string from the JSON, never parsed.
	 */
	@DatabaseField
	String update_date;
    
	/**
	 * Set to 0 each time the handler writes the row.
	 */
	@DatabaseField
	Integer synced_status;

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getPrimaryGroupID() {
		return primaryGroupID;
	}

	public void setPrimaryGroupID(Integer primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public Integer getButton1() {
		return button1;
	}

	public void setButton1(Integer button1) {
		this.button1 = button1;
	}

	public Integer getButton2() {
		return button2;
	}

	public void setButton2(Integer button2) {
		this.button2 = button2;
	}

	public Integer getButton3() {
		return button3;
	}

	public void setButton3(Integer button3) {
		this.button3 = button3;
	}

	public Integer getButton4() {
		return button4;
	}

	public void setButton4(Integer button4) {
		this.button4 = button4;
	}

	public Integer getRowConfiguration() {
		return rowConfiguration;
	}

	public void setRowConfiguration(Integer rowConfiguration) {
		this.rowConfiguration = rowConfiguration;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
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
