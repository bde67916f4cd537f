package com.torbelor.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

// A push message, per app: hash key appVersion, range key messageID. The table also holds the numbers
// dateUnixTimeStamp, expirationDateUnixTimeStamp and deletedDateUnixTimeStamp that NotificationAsyncTask filters on.
@DynamoDBTable(tableName = "PushNotificationsMessages")
public class DynamoDBPushNotificationsMessages {

	private String appVersion;
	private Integer messageID;
	private String type;
	private String groupIDs;
	private String title;
	private String message;
	private String date;
	private String expirationDate;
	private String deletedDate;
	private String isHTML;
	private String flag;

	@DynamoDBHashKey(attributeName = "appVersion")
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	@DynamoDBRangeKey(attributeName = "messageID")
	public Integer getMessageID() {
		return messageID;
	}

	public void setMessageID(Integer messageID) {
		this.messageID = messageID;
	}

	// "group": only for the users in groupIDs
	@DynamoDBAttribute(attributeName = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// comma-separated group ids
	@DynamoDBAttribute(attributeName = "groupIDs")
	public String getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(String groupIDs) {
		this.groupIDs = groupIDs;
	}

	@DynamoDBAttribute(attributeName = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@DynamoDBAttribute(attributeName = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	// yyyy-MM-dd
	@DynamoDBAttribute(attributeName = "date")
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	// yyyy-MM-dd
	@DynamoDBAttribute(attributeName = "expirationDate")
	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	// yyyy-MM-dd
	@DynamoDBAttribute(attributeName = "deletedDate")
	public String getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(String deletedDate) {
		this.deletedDate = deletedDate;
	}

	// "true" / "false"
	@DynamoDBAttribute(attributeName = "isHTML")
	public String getIsHTML() {
		return isHTML;
	}

	public void setIsHTML(String isHTML) {
		this.isHTML = isHTML;
	}

	@DynamoDBAttribute(attributeName = "flag")
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
