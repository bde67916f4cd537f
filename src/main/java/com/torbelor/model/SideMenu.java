/*
 * Maps one side-menu entry to a database table through ORMLite, linking a menu item to a primary
 * group with a priority, plus sync bookkeeping. uniqueID is the primary key, so the DAO's
 * queryForId and update locate rows by it; the other fields are plain columns.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SideMenu {

	@DatabaseField(id = true)
	Integer uniqueID;
	@DatabaseField
	Integer sideMenuItemID;
	@DatabaseField
	Integer primaryGroupID;
	@DatabaseField
	Integer priority;
	/**
	 * SideMenuHandler sets this to 0 on every imported row.
	 */
	@DatabaseField
	Integer synced_status;
	/**
	 * Stored as the raw text from the JSON, not as a parsed date.
	 */
	@DatabaseField
	String update_date;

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

	public Integer getPrimaryGroupID() {
		return primaryGroupID;
	}

	public void setPrimaryGroupID(Integer primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}

	public Integer getPriority() {
		return priority;
	}
	
	public void setPriority(Integer priority) {
		this.priority = priority;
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
