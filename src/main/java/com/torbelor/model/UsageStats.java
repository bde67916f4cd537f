/*
 * ORMLite row recording one usage event: who acted, which action on which item key, for how long
 * and when. Each row carries a local id of its own as well as the uniqueID column.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class UsageStats {

	/**
	 * Null at create lets the database assign the id. A value set through setLocalUniqueID is
	 * inserted as given, and allowGeneratedIdInsert is what makes that possible.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	Integer localUniqueID;
	/**
	 * A plain column, separate from the local id; any number of rows may share it.
	 */
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	Integer userID;
	@DatabaseField
	Integer action;
	@DatabaseField
	Integer itemKey;
	@DatabaseField
	Integer duration;
	/**
	 * The only field renamed for its column. Every other column keeps its Java field name,
	 * including the snake_case ones.
	 */
	@DatabaseField(columnName = "start_time")
	String startTime;
	@DatabaseField
	Integer platform;
	/**
	 * Month and year are stored as Integer columns of their own, next to the start time text.
	 */
	@DatabaseField
	Integer month;
	@DatabaseField
	Integer year;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public void setLocalUniqueID(Integer localUniqueID) {
		this.localUniqueID = localUniqueID;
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

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public Integer getItemKey() {
		return itemKey;
	}

	public void setItemKey(Integer itemKey) {
		this.itemKey = itemKey;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Integer getPlatform() {
		return platform;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Integer getSynced_status() {
		return synced_status;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public String getUpdate_date() {
		return update_date;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
