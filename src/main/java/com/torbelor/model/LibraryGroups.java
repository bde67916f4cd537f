/*
 * ORMLite table linking a trainingItemID to a libraryID and keyed by uniqueID;
 * LibraryGroupsHandler rebuilds it wholesale from a server reply.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LibraryGroups 
{
	/**
	 * Holds the element's index in the JSON array, not a server id, so values change whenever the
	 * table is rebuilt.
	 */
	@DatabaseField(id=true)
	Integer uniqueID;
	
	@DatabaseField
	Integer trainingItemID;

	@DatabaseField
	Integer libraryID;
		    
	/**
	 * The handler never sets this, so rows it writes leave it null.
	 */
	@DatabaseField
	String update_date;
    
	@DatabaseField
	Integer synced_status;

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getTrainingItemID() {
		return trainingItemID;
	}

	public void setTrainingItemID(Integer trainingItemID) {
		this.trainingItemID = trainingItemID;
	}

	public Integer getLibraryID() {
		return libraryID;
	}

	public void setLibraryID(Integer libraryID) {
		this.libraryID = libraryID;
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
