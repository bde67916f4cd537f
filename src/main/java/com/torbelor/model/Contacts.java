package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Contacts {

	@DatabaseField(id = true)
	Integer localContactID;
	@DatabaseField
	Integer uniqueID;
	@DatabaseField
	Integer userID;
	@DatabaseField
	Integer abRecordID;
	@DatabaseField
	String deviceID;
	@DatabaseField
	String firstName;
	@DatabaseField
	String lastName;
	@DatabaseField
	String spouseName;
	@DatabaseField
	String email;
	@DatabaseField
	String phone;
	@DatabaseField
	String emails;
	@DatabaseField
	String phones;
	@DatabaseField
	String address;
	@DatabaseField
	String birthdate;
	@DatabaseField
	String doTerraDate;
	@DatabaseField
	String contactDate;
	@DatabaseField
	String priority;
	@DatabaseField
	String rank;
	@DatabaseField
	String status;
	@DatabaseField
	String type;
	@DatabaseField
	Integer step1Complete;
	@DatabaseField
	Integer step2Complete;
	@DatabaseField
	Integer step3Complete;
	@DatabaseField
	Integer step4Complete;
	@DatabaseField
	Integer step5Complete;
	@DatabaseField
	Integer deleted;
	@DatabaseField
	Integer synced_status;
	@DatabaseField
	String update_date;

	public Integer getLocalContactID() {
		return localContactID;
	}

	public void setLocalContactID(Integer localContactID) {
		this.localContactID = localContactID;
	}

	public Integer getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(Integer uniqueID) {
		this.uniqueID = uniqueID;
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public void setAbRecordID(Integer abRecordID) {
		this.abRecordID = abRecordID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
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

	public String getSpouseName() {
		return spouseName;
	}

	public void setSpouseName(String spouseName) {
		this.spouseName = spouseName;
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

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public void setPhones(String phones) {
		this.phones = phones;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getDoTerraDate() {
		return doTerraDate;
	}

	public void setDoTerraDate(String doTerraDate) {
		this.doTerraDate = doTerraDate;
	}

	public String getContactDate() {
		return contactDate;
	}

	public void setContactDate(String contactDate) {
		this.contactDate = contactDate;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getStep1Complete() {
		return step1Complete;
	}

	public void setStep1Complete(Integer step1Complete) {
		this.step1Complete = step1Complete;
	}

	public Integer getStep2Complete() {
		return step2Complete;
	}

	public void setStep2Complete(Integer step2Complete) {
		this.step2Complete = step2Complete;
	}

	public Integer getStep3Complete() {
		return step3Complete;
	}

	public void setStep3Complete(Integer step3Complete) {
		this.step3Complete = step3Complete;
	}

	public Integer getStep4Complete() {
		return step4Complete;
	}

	public void setStep4Complete(Integer step4Complete) {
		this.step4Complete = step4Complete;
	}

	public Integer getStep5Complete() {
		return step5Complete;
	}

	public void setStep5Complete(Integer step5Complete) {
		this.step5Complete = step5Complete;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public void setSynced_status(Integer synced_status) {
		this.synced_status = synced_status;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
}
