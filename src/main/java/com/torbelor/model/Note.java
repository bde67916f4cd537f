/*
 * Maps one note to an ORMLite table row keyed by noteID. NoteHandler fills these fields from the
 * server's sync data and reads them back to build upload requests, so the field types match what
 * it puts into and takes out of the JSON.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Note {

	/**
	 * Server-side id. NoteHandler stores the "id" returned by the server here, both after a
	 * successful upload and when importing sync data.
	 */
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	String dateEntered;
	@DatabaseField
	Integer complete;
	/**
	 * Kept locally in MM/dd/yyyy form. NoteHandler converts it to and from yyyy-MM-dd HH:mm:ss
	 * when talking to the server.
	 */
	@DatabaseField
	String nextAction;
	@DatabaseField
	String note;
	@DatabaseField
	String subject;
	@DatabaseField
	Integer contactID;
	@DatabaseField
	Integer localContactID;
	@DatabaseField
	String deviceID;
	/**
	 * Primary key, so dao.queryForId(noteID) finds an existing row and decides between update and
	 * create during import.
	 */
	@DatabaseField(id = true)
	Integer noteID;
	@DatabaseField
	Integer userID;
	/**
	 * NoteHandler sets this to 0 once a note matches the server, either after an upload or after
	 * an import.
	 */
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getDateEntered() {
		return dateEntered;
	}

	public void setDateEntered(String dateEntered) {
		this.dateEntered = dateEntered;
	}

	public Integer getComplete() {
		return complete;
	}

	public void setComplete(Integer complete) {
		this.complete = complete;
	}

	public String getNextAction() {
		return nextAction;
	}

	public void setNextAction(String nextAction) {
		this.nextAction = nextAction;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Integer getContactID() {
		return contactID;
	}

	public void setContactID(Integer contactID) {
		this.contactID = contactID ;
	}

	public Integer getLocalContactID() {
		return localContactID;
	}

	public void setLocalContactID(Integer localContactID) {
		this.localContactID = localContactID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public Integer getNoteID() {
		return noteID;
	}

	public void setNoteID(Integer noteID) {
		this.noteID = noteID;
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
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
