package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable
public class Banner {

	@DatabaseField(id = true)
	Integer bannerID;
	@DatabaseField
	String bannerText;
	@DatabaseField
	String url;
	@DatabaseField
	String startDate;
	@DatabaseField
	String expirationDate;
	@DatabaseField
	String deletedDate;
	@DatabaseField
	Boolean active;

	// the feed sends the id as a string
	public void setBannerID(String bannerID) {
		this.bannerID = Integer.valueOf(bannerID);
	}

	public String getBannerText() {
		return bannerText;
	}

	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(String deletedDate) {
		this.deletedDate = deletedDate;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	// deleted: a deletedDate other than "0000-00-00"; expired: an expirationDate (yyyy-MM-dd) other than "0000-00-00" that is past
	public boolean isExpiredOrDeleted() {
		if (deletedDate != null && !deletedDate.isEmpty() && !deletedDate.equalsIgnoreCase("0000-00-00")) {
			return true;
		}
		if (expirationDate != null && !expirationDate.isEmpty() && !expirationDate.equalsIgnoreCase("0000-00-00")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				if (new Date().after(sdf.parse(expirationDate))) {
					return true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
