/*
 * ORMLite entity that stores one button configuration per row, keyed by the server-supplied
 * uniqueID. ButtonConfigurationsHandler creates and updates these rows from server replies. The
 * class holds no logic of its own beyond getters and setters.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ButtonConfigurations {
    /**
     * Primary key with no generation, so it must be set before create. The handler fills it with
     * the server's id.
     */
    @DatabaseField(id = true)
    Integer uniqueID;
    @DatabaseField
    String name;
    @DatabaseField
    String deviceType;
    @DatabaseField
    Integer numButtons;
    /**
     * Keeps the configuration text exactly as the server sent it.
     */
    @DatabaseField
    String buttonConfiguration;
    /**
     * The handler stores 0 here when the server sends null.
     */
    @DatabaseField
    Integer deleted;
    @DatabaseField
    String update_date;
    /**
     * The handler sets this to 0 for every row it takes from the server.
     */
    @DatabaseField
    Integer synced_status;

    public Integer getUniqueID() {
        return uniqueID;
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

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Integer getNumButtons() {
        return numButtons;
    }

    public void setNumButtons(Integer numButtons) {
        this.numButtons = numButtons;
    }

    public String getButtonConfiguration() {
        return buttonConfiguration;
    }

    public void setButtonConfiguration(String buttonConfiguration) {
        this.buttonConfiguration = buttonConfiguration;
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
}
