package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AppCodesShared {

	@DatabaseField(id = true)
	Integer codeID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	Integer userID;
	@DatabaseField
	Integer purchaseID;
	@DatabaseField
	String code;
	@DatabaseField(columnName = "date_shared")
	String dateShared;
	@DatabaseField(columnName = "date_used")
	String dateUsed;
	@DatabaseField
	String deviceID;
	@DatabaseField
	Integer localContactID;
	@DatabaseField
	Integer contactID;
	@DatabaseField
	Integer deleted;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public Integer getCodeID() {
		return codeID;
	}

	public void setCodeID(Integer codeID) {
		this.codeID = codeID;
	}

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public Integer getPurchaseID() {
		return purchaseID;
	}

	public void setPurchaseID(Integer purchaseID) {
		this.purchaseID = purchaseID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDateShared() {
		return dateShared;
	}

	public void setDateShared(String dateShared) {
		this.dateShared = dateShared;
	}

	public String getDateUsed() {
		return dateUsed;
	}

	public void setDateUsed(String dateUsed) {
		this.dateUsed = dateUsed;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Integer getLocalContactID() {
		return localContactID;
	}

	public void setLocalContactID(Integer localContactID) {
		this.localContactID = localContactID;
	}

	public Integer getContactID() {
		return contactID;
	}

	public void setContactID(Integer contactID) {
		this.contactID = contactID;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
