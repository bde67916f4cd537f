/*
 * Maps one item of the DynamoDB table UserGroups for DynamoDBMapper, which reads the key and
 * attribute annotations on the getters and fills an item through the matching setters. Each getter
 * and setter pair must therefore stay public and keep matching property names. Because the table
 * has a range key, a load by key needs both appVersion and userID.
 */
package com.torbelor.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

// The groups a user belongs to, per app: hash key appVersion, range key userID (number).
@DynamoDBTable(tableName = "UserGroups")
public class DynamoDBUserGroups {

	private String appVersion;
	/**
	 * Boxed, so an unset range key stays null rather than 0.
	 */
	private Integer userID;
	private String groupIDs;

	@DynamoDBHashKey(attributeName = "appVersion")
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	@DynamoDBRangeKey(attributeName = "userID")
	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	// comma-separated group ids
	@DynamoDBAttribute(attributeName = "groupIDs")
	public String getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(String groupIDs) {
		this.groupIDs = groupIDs;
	}
}
