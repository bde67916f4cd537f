/*
 * ORMLite table for a user profile, which UserDeserializer fills through Gson using the same field
 * names as the JSON keys. Each field name is therefore both a JSON key and a column name, and
 * renaming one breaks both the reply parsing and an existing table. Many fields have no setter, so
 * they change only through Gson's reflection or ORMLite reading a row.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class User {

	/**
	 * The row id. It has no setter and stays null when the reply had no userID.
	 */
	@DatabaseField(id = true)
	Integer userID;
	/**
	 * UserDeserializer supplies 0 when the reply lacks it, so callers can unbox it safely.
	 */
	@DatabaseField
	Integer primaryGroupID;
	/**
	 * Never part of the server reply, so it is null after deserializing until setSyncStatus is
	 * called.
	 */
	@DatabaseField
	Integer syncStatus;
	@DatabaseField
	String username;
	@DatabaseField
	String ssoToken;
	/**
	 * An ordinary String column, not an ORMLite foreign field.
	 */
	@DatabaseField
	String foreignKey;
	@DatabaseField
	String enrollerID;
	@DatabaseField
	String firstName;
	@DatabaseField
	String lastName;
	@DatabaseField
	String email;
	@DatabaseField
	String phone;
	@DatabaseField
	String address;
	@DatabaseField
	String comments;
	@DatabaseField
	String personalURL;
	/**
	 * Its accessors are geteCommerceURL and seteCommerceURL, keeping the lowercase e of the field
	 * name.
	 */
	@DatabaseField
	String eCommerceURL;
	@DatabaseField
	String enrollmentURL;
	@DatabaseField
	String eventURL;
	/**
	 * A separate column from enrollmentURL, and both come from the reply under their own names;
	 * the same holds for events_url and eventURL.
	 */
	@DatabaseField
	String enrollment_url;
	@DatabaseField
	String events_url;
	@DatabaseField
	String reports_url;
	@DatabaseField
	String virtual_office_url;
	@DatabaseField
	String server_deductr_url;
	@DatabaseField
	String server_taxbot_url;
	/**
	 * Integer flags that read as 0 when the reply omits them, like primaryGroupID.
	 */
	@DatabaseField
	Integer show_deductr;
	@DatabaseField
	Integer show_view_app;
	@DatabaseField
	String storeAccess;
	@DatabaseField
	String presentationAccess;
	@DatabaseField
	String payload;
	@DatabaseField
	String receiptData;
	@DatabaseField
	String codeUsed;
	/**
	 * Kept as one String column and never split or parsed here.
	 */
	@DatabaseField
	String groupIDs;
	/**
	 * These URL columns are separate from the link columns of SocialMediaLinks.
	 */
	@DatabaseField
	String facebookURL;
	@DatabaseField
	String twitterURL;
	@DatabaseField
	String linkedinURL;
	@DatabaseField
	String youtubeURL;
	@DatabaseField
	String pinterestURL;
	@DatabaseField
	String tumblrURL;
	@DatabaseField
	String googleURL;
	@DatabaseField
	String blogURL;

	public Integer getUserID() {
		return userID;
	}

	public Integer getPrimaryGroupID() {
		return primaryGroupID;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getUsername() {
		return username;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	public String getEnrollerID() {
		return enrollerID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getPersonalURL() {
		return personalURL;
	}

	public void setPersonalURL(String personalURL) {
		this.personalURL = personalURL;
	}

	public String geteCommerceURL() {
		return eCommerceURL;
	}

	public void seteCommerceURL(String eCommerceURL) {
		this.eCommerceURL = eCommerceURL;
	}

	public String getEnrollmentURL() {
		return enrollmentURL;
	}

	public void setEnrollmentURL(String enrollmentURL) {
		this.enrollmentURL = enrollmentURL;
	}

	public String getEventURL() {
		return eventURL;
	}

	public String getEnrollment_url() {
		return enrollment_url;
	}

	public String getEvents_url() {
		return events_url;
	}

	public String getReports_url() {
		return reports_url;
	}

	public String getVirtual_office_url() {
		return virtual_office_url;
	}

	public String getServer_deductr_url() {
		return server_deductr_url;
	}

	public String getServer_taxbot_url() {
		return server_taxbot_url;
	}

	public Integer getShow_deductr() {
		return show_deductr;
	}

	public Integer getShow_view_app() {
		return show_view_app;
	}

	public String getStoreAccess() {
		return storeAccess;
	}

	public String getPresentationAccess() {
		return presentationAccess;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getReceiptData() {
		return receiptData;
	}

	public String getCodeUsed() {
		return codeUsed;
	}

	public String getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(String groupIDs) {
		this.groupIDs = groupIDs;
	}

	public String getFacebookURL() {
		return facebookURL;
	}

	public void setFacebookURL(String facebookURL) {
		this.facebookURL = facebookURL;
	}

	public String getTwitterURL() {
		return twitterURL;
	}

	public void setTwitterURL(String twitterURL) {
		this.twitterURL = twitterURL;
	}

	public String getLinkedinURL() {
		return linkedinURL;
	}

	public void setLinkedinURL(String linkedinURL) {
		this.linkedinURL = linkedinURL;
	}

	public String getYoutubeURL() {
		return youtubeURL;
	}

	public void setYoutubeURL(String youtubeURL) {
		this.youtubeURL = youtubeURL;
	}

	public String getPinterestURL() {
		return pinterestURL;
	}

	public void setPinterestURL(String pinterestURL) {
		this.pinterestURL = pinterestURL;
	}

	public String getTumblrURL() {
		return tumblrURL;
	}

	public void setTumblrURL(String tumblrURL) {
		this.tumblrURL = tumblrURL;
	}

	public String getGoogleURL() {
		return googleURL;
	}

	public void setGoogleURL(String googleURL) {
		this.googleURL = googleURL;
	}

	public String getBlogURL() {
		return blogURL;
	}

	public void setBlogURL(String blogURL) {
		this.blogURL = blogURL;
	}
}
