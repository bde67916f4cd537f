/*
 * ORMLite row of a named library. Its columns take the field names as they are, so renaming a
 * field such as synced_status renames its column and breaks existing tables.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Libraries {

	/**
	 * The row id is libraryID, set by the caller; uniqueID is only an ordinary column here.
	 */
	@DatabaseField(id = true)
	Integer libraryID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String name;
	/**
	 * Kept as an Integer column, not a Boolean.
	 */
	@DatabaseField
	Integer deleted;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public void setLibraryID(Integer libraryID) {
		this.libraryID = libraryID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
