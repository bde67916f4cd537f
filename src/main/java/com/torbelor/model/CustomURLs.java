package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CustomURLs {

	@DatabaseField(id = true)
	Integer url_id;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String name;
	@DatabaseField
	String type;
	@DatabaseField
	String key;
	@DatabaseField
	String url;
	@DatabaseField
	Integer deleted;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public void setUrl_id(Integer url_id) {
		this.url_id = url_id;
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

	public void setUrl(String url) {
		this.url = url;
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
