/*
 * Holds one push notification as an ORMLite row keyed by notificationId, with its dates stored as
 * strings. It can be built from a DynamoDBPushNotificationsMessages item or from a JSON object.
 * Both paths parse the three dates as yyyy-MM-dd and mark the notification unread. The public
 * column-name constants let queries filter on expiration, deletion and the local-deletion flag by
 * the names those fields are mapped to.
 */
package com.torbelor.model;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Notification {

	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_DELETION_DATE = "deletion_date";
	public static final String COLUMN_IS_DELETED_LOCALLY = "is_deleted_locally";
	
	@DatabaseField(id = true)
	private Integer notificationId;
	@DatabaseField
	private Integer teamId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String message;
	/**
	 * DATE_STRING stores the Date as text in the column rather than as a number.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date date;
	@DatabaseField
	private Boolean unread;
	@DatabaseField
	private Boolean isHTML;
	@DatabaseField(columnName = COLUMN_EXPIRATION_DATE, dataType = DataType.DATE_STRING)
	private Date expirationDate;
	@DatabaseField(columnName = COLUMN_DELETION_DATE, dataType = DataType.DATE_STRING)
	private Date deletionDate;
	/**
	 * Neither constructor sets this, so it is null until deleteLocally is called.
	 */
	@DatabaseField(columnName = COLUMN_IS_DELETED_LOCALLY)
	private Boolean isDeletedLocally;
	@DatabaseField
	private String flag;
	
	public Notification() {

	}

	/**
	 * teamId is not set on this path. isHTML is true only for the text "true" in any letter case,
	 * because Boolean.parseBoolean treats anything else, including null, as false.
	 */
	public Notification (DynamoDBPushNotificationsMessages dynamoNotification) {
		setNotificationId(dynamoNotification.getMessageID());
		setTitle(dynamoNotification.getTitle());
		setMessage(dynamoNotification.getMessage());
		setDate(yyyymmdd2date(dynamoNotification.getDate()));
		setIsHTML(Boolean.parseBoolean(dynamoNotification.getIsHTML()));
		setExpirationDate(yyyymmdd2date(dynamoNotification.getExpirationDate()));
		setDeletionDate(yyyymmdd2date(dynamoNotification.getDeletedDate()));
		setUnread(true);
		setFlag(dynamoNotification.getFlag());
	}
	
	/**
	 * MessageID and TeamID arrive as strings and go through Integer.parseInt, so a non-numeric
	 * value throws NumberFormatException rather than JSONException. isHTML defaults to false when
	 * absent.
	 */
	public Notification(JSONObject json) throws JSONException {
		setNotificationId(Integer.parseInt(json.getString("MessageID")));
		setTitle(json.getString("Title"));
		setMessage(json.getString("Message"));
		setTeamId(Integer.parseInt(json.getString("TeamID")));
		setDate(yyyymmdd2date(json.getString("Date")));
		setIsHTML(json.optBoolean("isHTML", false));
		setExpirationDate(yyyymmdd2date(json.getString("ExpirationDate")));
		setDeletionDate(yyyymmdd2date(json.getString("DeletedDate")));
		setUnread(true);

		// Flag is optional: a missing value is logged, flag stays null and the rest of the object
		// is kept.
		try {
			setFlag(json.getString("Flag"));
		} catch (Exception e){
			Log.i("NotifDebug", "getNotif2 - notification stuff" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return "id: " + getNotificationId() + ", title: " + getTitle() + ", message: " + getMessage() + ", date: "
				+ getDate().toString();
	}

	/**
	 * @return the notificationId
	 */
	public Integer getNotificationId() {
		return notificationId;
	}

	/**
	 * @param notificationId the notificationId to set
	 */
	public void setNotificationId(Integer notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the teamId
	 */
	public Integer getTeamId() {
		return teamId;
	}

	/**
	 * @param teamId the teamId to set
	 */
	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	/**
	 * @return the unread
	 */
	public Boolean isUnread() {
		return unread;
	}

	/**
	 * @param unread the unread to set
	 */
	public void setUnread(Boolean unread) {
		this.unread = unread;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the expirationDate
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @param expirationDate the expirationDate to set
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @return the deletionDate
	 */
	public Date getDeletionDate() {
		return deletionDate;
	}

	/**
	 * @param deletionDate the deletionDate to set
	 */
	public void setDeletionDate(Date deletionDate) {
		this.deletionDate = deletionDate;
	}

	// returns null when the string is not a yyyy-MM-dd date
	private Date yyyymmdd2date (String dateString) {
		// Uses the default locale and time zone. The result is midnight of that day, and any text
		// after the date, such as a time, is ignored.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = format.parse(dateString);
		} catch (ParseException e) { }
		return date;
	}
	
	/**
	 * Sets the in-memory value only, and it reaches the database only when this object is saved.
	 */
	public void deleteLocally (Boolean b) {
		isDeletedLocally = b;
	}
	
	/**
	 * Returns null for a notification that was never marked.
	 */
	public Boolean isDeletedLocally() {
		return isDeletedLocally;
	}

	public String getFlag() { return flag; }

	public void setFlag(String flag) { this.flag = flag; }

	public Boolean getIsHTML(){ return isHTML;}

	public void setIsHTML(Boolean isHTML) {this.isHTML = isHTML; }
	
}
