/*
 * ORMLite row pairing a training category id, which the caller sets as the row id, with its name.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Training {

	@DatabaseField(id = true)
	Integer catId;
	@DatabaseField
	String name;

	public Integer getCatId() {
		return catId;
	}

	public void setCatId(Integer catId) {
		this.catId = catId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
