/*
 * Plain ORMLite entity for a campaign row; CampaignsHandler fills it from server JSON and reads
 * and writes it through a RuntimeExceptionDao keyed by uniqueID.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Campaigns{
	/**
	 * The primary key is supplied by the caller rather than generated; CampaignsHandler sets it to
	 * the server's id, so a row arriving again with the same id updates the stored one instead of
	 * duplicating it.
	 */
	@DatabaseField(id=true) Integer uniqueID;
	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAvailableDate() {
		return availableDate;
	}

	public void setAvailableDate(String availableDate) {
		this.availableDate = availableDate;
	}

	public Integer getGroupID() {
		return groupID;
	}

	public void setGroupID(Integer groupID) {
		this.groupID = groupID;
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

	/**
	 * Dates are kept as the server's strings, not parsed, and synced_status 0 marks a row that
	 * matches the server.
	 */
	@DatabaseField String campaignName;
	@DatabaseField String type;
	@DatabaseField String availableDate;
	@DatabaseField Integer groupID;
	@DatabaseField Integer deleted;
	@DatabaseField String update_date;
	@DatabaseField Integer synced_status;
	
}
