/*
 * ORMLite row of a team. A row is built either empty, which ORMLite needs when reading rows, or
 * from one JSON object with the keys TeamID and Name.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Team {

	@DatabaseField(id = true)
	private Integer teamId;
	@DatabaseField
	private String name;

	/**
	 * ORMLite calls this no-argument constructor to create each object it reads from the table.
	 */
	public Team() {

	}

	// one row of getTeams.php's "results"
	public Team(JSONObject json) throws JSONException {
		// A missing TeamID key throws JSONException, but a non-numeric value makes parseInt throw
		// NumberFormatException, which is not declared.
		teamId = Integer.parseInt(json.getString("TeamID"));
		setName(json.getString("Name"));
	}

	public Integer getTeamId() {
		return teamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
