/*
 * Maps one sent-item record to a local table through ORMLite annotations, with a getter and setter
 * per column and no logic of its own. In this document HistoryHandler fills it from server JSON
 * and reads it back to build the upload form. sendID is the row key, while uniqueID holds the
 * server's id for the row. Every field is boxed, so any column can be null until it is set.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * With no name given, ORMLite derives the table name from the class.
 */
@DatabaseTable
public class History {

    /**
     * This is not a key and has no uniqueness constraint. HistoryHandler writes the server's "id"
     * here after a confirmed upload and whenever it imports a row.
     */
    @DatabaseField
    Integer uniqueID;

    /**
     * This is the primary key. queryForId, update and create all go through this value, so two
     * records with the same sendID share one row even when their deviceID differs.
     */
    @DatabaseField(id = true)
    Integer sendID;

    @DatabaseField
    Integer contactID;

    @DatabaseField
    Integer userID;

    @DatabaseField
    Integer abRecordID;

    /**
     * Dates and open times stay as the strings received, and nothing in this class parses them.
     */
    @DatabaseField
    String sentDate;

    @DatabaseField
    String sentTo;

    @DatabaseField
    String deviceID;

    @DatabaseField
    String firstOpened;

    @DatabaseField
    String lastOpened;

    @DatabaseField
    Integer openCount;

    @DatabaseField
    String type;

    @DatabaseField
    String item;

    @DatabaseField
    String file;

    /**
     * HistoryHandler stores 0 here when the server sends null; a record built any other way may
     * hold null.
     */
    @DatabaseField
    Integer deleted;

    @DatabaseField
    Integer localContactID;

    @DatabaseField
    Integer campaignSentID;

    /**
     * On upload only the value 1 is sent as "1"; null or any other value goes out as "0".
     */
    @DatabaseField
    Integer sendFailed;

    /**
     * HistoryHandler writes 0 here after an upload is confirmed and after a row is imported.
     */
    @DatabaseField
    Integer synced_status;

    @DatabaseField
    String update_date;

    public Integer getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(Integer uniqueID) {
        this.uniqueID = uniqueID;
    }

    public Integer getLocalContactID() {
        return localContactID;
    }

    public void setLocalContactID(Integer localContactID) {
        this.localContactID = localContactID;
    }

    public Integer getCampaignSentID() {
        return campaignSentID;
    }

    public void setCampaignSentID(Integer campaignSentID) {
        this.campaignSentID = campaignSentID;
    }

    public Integer getSendFailed() {
        return sendFailed;
    }

    public void setSendFailed(Integer sendFailed) {
        this.sendFailed = sendFailed;
    }

    public Integer getContactID() {
        return contactID;
    }

    public void setContactID(Integer contactID) {
        this.contactID = contactID;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Integer getSendID() {
        return sendID;
    }

    public void setSendID(Integer sendID) {
        this.sendID = sendID;
    }

    public Integer getAbRecordID() {
        return abRecordID;
    }

    public void setAbRecordID(Integer abRecordID) {
        this.abRecordID = abRecordID;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public String getSentTo() {
        return sentTo;
    }

    public void setSentTo(String sentTo) {
        this.sentTo = sentTo;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getFirstOpened() {
        return firstOpened;
    }

    public void setFirstOpened(String firstOpened) {
        this.firstOpened = firstOpened;
    }

    public String getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(String lastOpened) {
        this.lastOpened = lastOpened;
    }

    public Integer getOpenCount() {
        return openCount;
    }

    public void setOpenCount(Integer openCount) {
        this.openCount = openCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    /**
     * This holds the server's "update_date" text for the row, exactly as it was imported.
     */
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
