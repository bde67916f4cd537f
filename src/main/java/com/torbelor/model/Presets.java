/*
 * ORMLite row of a named preset with a type and a key. The same synced_status and update_date
 * bookkeeping columns appear in Libraries, and each column carries its field's name.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Presets {

	/**
	 * presetID is the caller-set row id, so uniqueID can repeat across rows.
	 */
	@DatabaseField(id = true)
	Integer presetID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String name;
	@DatabaseField
	String type;
	/**
	 * Stored in a column literally named key.
	 */
	@DatabaseField
	String key;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public void setPresetID(Integer presetID) {
		this.presetID = presetID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
