package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AppCodesPurchased {

	@DatabaseField(id = true)
	Integer purchaseID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	Integer userID;
	@DatabaseField
	String purchaseDate;
	@DatabaseField
	Integer numPurchased;
	@DatabaseField
	Integer numLeft;
	@DatabaseField
	String deviceID;
	@DatabaseField
	Integer platformPurchasedOn;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public Integer getPurchaseID() {
		return purchaseID;
	}

	public void setPurchaseID(Integer purchaseID) {
		this.purchaseID = purchaseID;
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

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public Integer getNumPurchased() {
		return numPurchased;
	}

	public void setNumPurchased(Integer numPurchased) {
		this.numPurchased = numPurchased;
	}

	public Integer getNumLeft() {
		return numLeft;
	}

	public void setNumLeft(Integer numLeft) {
		this.numLeft = numLeft;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Integer getPlatformPurchasedOn() {
		return platformPurchasedOn;
	}

	public void setPlatformPurchasedOn(Integer platformPurchasedOn) {
		this.platformPurchasedOn = platformPurchasedOn;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
