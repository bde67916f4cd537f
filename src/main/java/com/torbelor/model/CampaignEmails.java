/*
 * Stores one campaign e-mail step as an ORMLite table row keyed by uniqueID, with a plain getter
 * and setter per column; CampaignEmailsHandler creates or updates these rows from server JSON.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CampaignEmails
{
	@DatabaseField(id = true)
    Integer uniqueID;
	@DatabaseField
	Integer campaignID;
	/**
	 * Filled from the JSON key "order"; boxed, so it reads null until set.
	 */
	@DatabaseField
	Integer order;
	@DatabaseField
	Integer daysLater;
	@DatabaseField
	String title;
	@DatabaseField
	String body;
	/**
	 * Kept as the raw string from the JSON reply; nothing here splits it.
	 */
	@DatabaseField
	String attachmentIDs;
	/**
	 * Copied as text from the reply's update_date.
	 */
	@DatabaseField
	String update_date;
	/**
	 * The handler writes 0 here on every create or update from the server.
	 */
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
	public Integer getCampaignID()
	{
		return campaignID;
	}
	public void setCampaignID(Integer campaignID)
	{
		this.campaignID = campaignID;
	}
	public Integer getOrder()
	{
		return order;
	}
	public void setOrder(Integer order)
	{
		this.order = order;
	}
	public Integer getDaysLater()
	{
		return daysLater;
	}
	public void setDaysLater(Integer daysLater)
	{
		this.daysLater = daysLater;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getBody()
	{
		return body;
	}
	public void setBody(String body)
	{
		this.body = body;
	}
	public String getAttachmentIDs()
	{
		return attachmentIDs;
	}
	public void setAttachmentIDs(String attachmentIDs)
	{
		this.attachmentIDs = attachmentIDs;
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
