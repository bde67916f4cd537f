/*
 * ORMLite row holding one set of social-media and custom links. Each link is its own String column
 * named after its field. Apart from the id, only primaryGroupID can be read back through this
 * class, while every other column is write-only here. Renaming a field changes its column name, so
 * an existing table would no longer line up with the class.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SocialMediaLinks {

	/**
	 * Unlike Libraries and Presets, uniqueID is the row id here, so each uniqueID has at most one
	 * row of links.
	 */
	@DatabaseField(id = true)
	Integer uniqueID;
	/**
	 * Kept next to the links so that a row can be matched to a group; this is the only column
	 * besides the id that has a getter.
	 */
	@DatabaseField
	Integer primaryGroupID;
	@DatabaseField
	String facebook;
	@DatabaseField
	String google;
	@DatabaseField
	String instagram;
	@DatabaseField
	String twitter;
	@DatabaseField
	String pinterest;
	@DatabaseField
	String linkedin;
	@DatabaseField
	String tumblr;
	@DatabaseField
	String youtube;
	@DatabaseField
	String blog;
	/**
	 * Five numbered slots, each a separate column; there is no list or count of how many are in
	 * use.
	 */
	@DatabaseField
	String custom_link_1;
	@DatabaseField
	String custom_link_2;
	@DatabaseField
	String custom_link_3;
	@DatabaseField
	String custom_link_4;
	@DatabaseField
	String custom_link_5;
	/**
	 * Same bookkeeping pair as Libraries and Presets: an Integer status and a date kept as text.
	 */
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getPrimaryGroupID() {
		return primaryGroupID;
	}

	public void setPrimaryGroupID(Integer primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public void setGoogle(String google) {
		this.google = google;
	}

	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public void setPinterest(String pinterest) {
		this.pinterest = pinterest;
	}

	public void setLinkedin(String linkedin) {
		this.linkedin = linkedin;
	}

	public void setTumblr(String tumblr) {
		this.tumblr = tumblr;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}

	public void setBlog(String blog) {
		this.blog = blog;
	}

	public void setCustom_link_1(String custom_link_1) {
		this.custom_link_1 = custom_link_1;
	}

	public void setCustom_link_2(String custom_link_2) {
		this.custom_link_2 = custom_link_2;
	}

	public void setCustom_link_3(String custom_link_3) {
		this.custom_link_3 = custom_link_3;
	}

	public void setCustom_link_4(String custom_link_4) {
		this.custom_link_4 = custom_link_4;
	}

	public void setCustom_link_5(String custom_link_5) {
		this.custom_link_5 = custom_link_5;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
