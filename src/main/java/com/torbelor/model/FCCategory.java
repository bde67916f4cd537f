/*
 * ORMLite table of presentation categories, one row per categoryID. The eager foreign collection
 * means that reading a category through its DAO also queries every FCPresentation row whose
 * category points at it.
 */
package com.torbelor.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FCCategory {

	/**
	 * Not generated: the caller sets the id before create, and two rows cannot share it.
	 */
	@DatabaseField(id = true)
	Integer categoryID;
	@DatabaseField
	String name;
	@DatabaseField
	Boolean active;
	// the presentations whose category_id is this category
	@ForeignCollectionField(eager = true)
	ForeignCollection<FCPresentation> presentations;

	public Integer getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(Integer categoryID) {
		this.categoryID = categoryID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Stays null on an object made with new; ORMLite fills it when the row is read.
	 */
	public ForeignCollection<FCPresentation> getPresentations() {
		return presentations;
	}
}
