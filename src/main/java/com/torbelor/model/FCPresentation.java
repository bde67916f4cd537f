/*
 * ORMLite table of presentations, each tied to one FCCategory. The foreign field stores only the
 * category's id, so a presentation read back carries a category with just its id filled unless it
 * is refreshed.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FCPresentation {

	/**
	 * Set by the caller, never generated by the database.
	 */
	@DatabaseField(id = true)
	Integer presentationID;
	@DatabaseField
	String title;
	@DatabaseField
	String thumbnail;
	@DatabaseField
	Boolean active;
	// column category_id, set by FCPresentationHandler
	@DatabaseField(foreign = true)
	FCCategory category;

	public Integer getPresentationID() {
		return presentationID;
	}

	public void setPresentationID(Integer presentationID) {
		this.presentationID = presentationID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
