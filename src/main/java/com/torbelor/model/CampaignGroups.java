/*
 * Stores one campaign group as an ORMLite table row keyed by uniqueID, with a getter and setter
 * per column; CampaignGroupsHandler fills it from server JSON.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CampaignGroups
{
	@DatabaseField(id = true)
    Integer uniqueID;
	@DatabaseField
	String groupName;
	
	/**
	 * The handler stores 0 when the JSON value is null or missing, so synced rows do not hold null
	 * here.
	 */
	@DatabaseField
	Integer deleted;
	@DatabaseField
	String update_date;
	@DatabaseField
	Integer synced_status;
	
	public Integer getUniqueID()
	{
		return uniqueID;
	}
	public void setUniqueID(Integer uniqueID)
	{
		this.uniqueID = uniqueID;
	}
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	public Integer getDeleted()
	{
		return deleted;
	}
	public void setDeleted(Integer deleted)
	{
		this.deleted = deleted;
	}

	public String getUpdate_date()
	{
		return update_date;
	}
	public void setUpdate_date(String update_date)
	{
		this.update_date = update_date;
	}
	public Integer getSynced_status()
	{
		return synced_status;
	}
	public void setSynced_status(Integer synced_status)
	{
		this.synced_status = synced_status;
	}
	
	
}
