/*
 * Stores one campaign send record as an ORMLite table row with a getter and setter per column.
 * Every field is a boxed number or a string, so a column never set reads back as null.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CampaignSent
{
	/**
	 * sendID, not uniqueID, is the table's id column, so DAO lookups by id use this value and
	 * uniqueID is an ordinary column that may repeat.
	 */
	@DatabaseField(id = true)
    Integer sendID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String deviceID;
	@DatabaseField
	Integer campaignID;
	/**
	 * Kept as text like update_date; nothing here parses or checks its format.
	 */
	@DatabaseField
	String dateStarted;
	@DatabaseField
	Integer currentStep;
	/**
	 * stopped, complete, optedOut and deleted are Integer columns rather than booleans, so each
	 * can hold any int or null.
	 */
	@DatabaseField
	Integer stopped;
	@DatabaseField
	Integer complete;
	@DatabaseField
	Integer optedOut;
	@DatabaseField
	Integer userID;
	/**
	 * contactID and localContactID are separate columns, each with its own getter and setter;
	 * neither is derived from the other.
	 */
	@DatabaseField
	Integer contactID;
	@DatabaseField
	Integer localContactID;
	@DatabaseField
	Integer deleted;
	@DatabaseField
	String update_date;
	/**
	 * Plain Integer column with no default set in this class, so it stays null until a caller sets
	 * it.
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
	public Integer getSendID()
	{
		return sendID;
	}
	public void setSendID(Integer sendID)
	{
		this.sendID = sendID;
	}
	public String getDeviceID()
	{
		return deviceID;
	}
	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}
	public Integer getCampaignID()
	{
		return campaignID;
	}
	public void setCampaignID(Integer campaignID)
	{
		this.campaignID = campaignID;
	}
	public String getDateStarted()
	{
		return dateStarted;
	}
	public void setDateStarted(String dateStarted)
	{
		this.dateStarted = dateStarted;
	}
	public Integer getCurrentStep()
	{
		return currentStep;
	}
	public void setCurrentStep(Integer currentStep)
	{
		this.currentStep = currentStep;
	}
	public Integer getStopped()
	{
		return stopped;
	}
	public void setStopped(Integer stopped)
	{
		this.stopped = stopped;
	}
	public Integer getComplete()
	{
		return complete;
	}
	public void setComplete(Integer complete)
	{
		this.complete = complete;
	}
	public Integer getOptedOut()
	{
		return optedOut;
	}
	public void setOptedOut(Integer optedOut)
	{
		this.optedOut = optedOut;
	}
	public Integer getUserID()
	{
		return userID;
	}
	public void setUserID(Integer userID)
	{
		this.userID = userID;
	}
	public Integer getLocalContactID()
	{
		return localContactID;
	}
	public void setLocalContactID(Integer localContactID)
	{
		this.localContactID = localContactID;
	}
	public Integer getContactID() {
		return contactID;
	}
	public void setContactID(Integer contactID) {
		this.contactID = contactID;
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
