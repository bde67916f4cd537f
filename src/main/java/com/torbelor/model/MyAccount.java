/*
 * Holds one account's contact details, links, and group id as an ORMLite row keyed by catId, and
 * orders accounts by first name. Every field except phoneId is a column; phoneId lives only in
 * memory and is lost when a record is reloaded. The accessors read and write fields directly, and
 * compareTo and toString are built on them.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class is the model for all the variables that a user needs to 
 * have when interacting within her/his MyAccount.
 */
@DatabaseTable
public class MyAccount implements Comparable<MyAccount>
{
	@DatabaseField
	private String address;
	/**
	 * catId is the primary key, so changing it on a stored record makes lookups and updates
	 * address a different row.
	 */
	public void setCatId(Integer catId) 
	{
		this.catId = catId;
	}
	
	public Integer getCatId ()
	{
		return catId;
	}
	@DatabaseField
	private String company;
	@DatabaseField
	private String email;
	@DatabaseField
	private String eCommerceUrl;
	@DatabaseField
	private String enrollmentUrl;
	@DatabaseField
	private String eventUrl;
	@DatabaseField
	private String firstName;
	@DatabaseField
	private String lastName;
	@DatabaseField
	private String mobile;
	@DatabaseField
	private String notes;
	/**
	 * Not annotated, so it is never written to or read from the database.
	 */
	private String phoneId;
	@DatabaseField
	private String picture;
	@DatabaseField
	private Integer primaryGroupID;
	@DatabaseField
	private Integer currentStep;
	/**
	 * Primary key; MyAccountHandler looks records up by this value through queryForId.
	 */
	@DatabaseField(id=true)
	private Integer catId;
	@DatabaseField
	private String webUrl;
	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	public String getFirstName() 
	{
		return firstName;
	}
	
	public void setLastName(String lastName) 
	{
		this.lastName = lastName;
	}

	public String getLastName() 
	{
		return lastName;
	}

	public void setCompany(String company) 
	{
		this.company = company;
	}

	public String getCompany() 
	{
		return company;
	}

	public void setEmail(String email) 
	{
		this.email = email;
	}

	public String getEmail() 
	{
		return email;
	}
	
	public void setMobile(String mobile) 
	{
		this.mobile = mobile;
	}

	public String getMobile() 
	{
		return mobile;
	}

	public void setAddress(String address) 
	{
		this.address = address;
	}

	public String getAddress() 
	{
		return address;
	}

	public void setWebUrl(String webUrl) 
	{
		this.webUrl = webUrl;
	}

	public String getWebUrl() 
	{
		return webUrl;
	}
	
	public void seteCommerceUrl(String eCommerceUrl) 
	{
		this.eCommerceUrl = eCommerceUrl;
	}

	public String geteCommerceUrl() 
	{
		return eCommerceUrl;
	}

	public void setEnrollmentUrl(String enrollmentUrl) 
	{
		this.enrollmentUrl = enrollmentUrl;
	}

	public String getEnrollmentUrl() 
	{
		return enrollmentUrl;
	}

	public void setEventtUrl(String eventUrl) 
	{
		this.eventUrl = eventUrl;
	}

	public String getEventUrl() 
	{
		return eventUrl;
	}

	public void setNotes(String notes) 
	{
		this.notes = notes;
	}

	public String getNotes() 
	{
		return notes;
	}

	public void setPicture(String picture) 
	{
		this.picture = picture;
	}

	public String getPicture() 
	{
		return picture;
	}
	
	public void setPrimaryGroupID(Integer primaryGroupID) 
	{
		this.primaryGroupID = primaryGroupID;
	}
	
	public Integer getPrimaryGroupID() 
	{
		return primaryGroupID;
	}

	public void setPhoneId(String phoneId) 
	{
		this.phoneId = phoneId;
	}
	
	public String getPhoneId() 
	{
		return phoneId;
	}
	
	/**
	 * Null first names count as empty strings, so they sort before any non-empty name. Case is
	 * ignored: "alpha" and "ALPHA" give 0, and "alpha" against "Beta" gives a negative value.
	 */
	@Override
	public int compareTo(MyAccount compareName) 
	{		
		String compareTheName = compareName.getFirstName();
		if(compareTheName == null)
			compareTheName = "";
		String theFirstName = firstName;
		if(theFirstName == null)
			theFirstName = "";
		return theFirstName.compareToIgnoreCase(compareTheName);
	}
	
	@Override
	public String toString()
	{
		// Produces text such as 7: first last; null names print as the word null.
		return catId.toString() + ": " + firstName + " " + lastName;
	}
}
