/*
 * Maps one home-page button to a local table through ORMLite annotations. It holds what the button
 * points at, separate image and label styling for phones and tablets, and sync bookkeeping. It has
 * no logic of its own: each column has a plain getter and setter. Every field is boxed, so any
 * column can be null until it is set.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * With no name given, ORMLite derives the table name from the class.
 */
@DatabaseTable
public class HomePageButtons {

    /**
     * This is the primary key. ORMLite reads, updates and deletes rows by this id, so two objects
     * with the same homePageButtonID refer to one row.
     */
    @DatabaseField(id = true)
    Integer homePageButtonID;

    /**
     * This is held apart from the key and declared with no uniqueness constraint, so the mapping
     * allows duplicate values.
     */
    @DatabaseField
    Integer uniqueID;

    @DatabaseField
    String key;

    @DatabaseField
    Integer libraryID;

    @DatabaseField
    String name;

    @DatabaseField
    Integer presetID;

    @DatabaseField
    String type;

    @DatabaseField
    Integer url_id;

    /**
     * Images are kept as strings, each with its own type column beside it, and nothing here checks
     * that the two agree.
     */
    @DatabaseField
    String phoneImage;

    @DatabaseField
    String phoneImageType;

    @DatabaseField
    String tabletImage;

    @DatabaseField
    String tabletImageType;

    /**
     * Phone and tablet settings form two parallel sets of font size, font name and label origin,
     * so each device class is styled on its own. The sizes and coordinates are whole numbers only.
     */
    @DatabaseField
    Integer phoneFontSize;

    @DatabaseField
    String phoneFontName;

    @DatabaseField
    Integer phoneLabelOriginX;

    @DatabaseField
    Integer phoneLabelOriginY;

    @DatabaseField
    Integer tabletFontSize;

    @DatabaseField
    String tabletFontName;

    @DatabaseField
    Integer tabletLabelOriginX;

    @DatabaseField
    Integer tabletLabelOriginY;

    /**
     * No default value is declared, so deleted stays null until a setter or a loader gives it one.
     */
    @DatabaseField
    Integer deleted;

    /**
     * Together with update_date below, this forms the row's sync bookkeeping, with the same names
     * and types as in History.
     */
    @DatabaseField
    Integer synced_status;

    @DatabaseField
    String update_date;

    public Integer getHomePageButtonID() {
        return homePageButtonID;
    }

    public void setHomePageButtonID(Integer homePageButtonID) {
        this.homePageButtonID = homePageButtonID;
    }

    public Integer getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(Integer uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getLibraryID() {
        return libraryID;
    }

    public void setLibraryID(Integer libraryID) {
        this.libraryID = libraryID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPresetID() {
        return presetID;
    }

    public void setPresetID(Integer presetID) {
        this.presetID = presetID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getUrl_id() {
        return url_id;
    }

    public void setUrl_id(Integer url_id) {
        this.url_id = url_id;
    }

    public String getPhoneImage() {
        return phoneImage;
    }

    public void setPhoneImage(String phoneImage) {
        this.phoneImage = phoneImage;
    }

    public String getPhoneImageType() {
        return phoneImageType;
    }

    public void setPhoneImageType(String phoneImageType) {
        this.phoneImageType = phoneImageType;
    }

    public String getTabletImage() {
        return tabletImage;
    }

    public void setTabletImage(String tabletImage) {
        this.tabletImage = tabletImage;
    }

    public String getTabletImageType() {
        return tabletImageType;
    }

    public void setTabletImageType(String tabletImageType) {
        this.tabletImageType = tabletImageType;
    }

    public Integer getPhoneFontSize() {
        return phoneFontSize;
    }

    public void setPhoneFontSize(Integer phoneFontSize) {
        this.phoneFontSize = phoneFontSize;
    }

    public String getPhoneFontName() {
        return phoneFontName;
    }

    public void setPhoneFontName(String phoneFontName) {
        this.phoneFontName = phoneFontName;
    }

    public Integer getPhoneLabelOriginX() {
        return phoneLabelOriginX;
    }

    public void setPhoneLabelOriginX(Integer phoneLabelOriginX) {
        this.phoneLabelOriginX = phoneLabelOriginX;
    }

    public Integer getPhoneLabelOriginY() {
        return phoneLabelOriginY;
    }

    public void setPhoneLabelOriginY(Integer phoneLabelOriginY) {
        this.phoneLabelOriginY = phoneLabelOriginY;
    }

    public Integer getTabletFontSize() {
        return tabletFontSize;
    }

    public void setTabletFontSize(Integer tabletFontSize) {
        this.tabletFontSize = tabletFontSize;
    }

    public String getTabletFontName() {
        return tabletFontName;
    }

    public void setTabletFontName(String tabletFontName) {
        this.tabletFontName = tabletFontName;
    }

    public Integer getTabletLabelOriginX() {
        return tabletLabelOriginX;
    }

    public void setTabletLabelOriginX(Integer tabletLabelOriginX) {
        this.tabletLabelOriginX = tabletLabelOriginX;
    }

    public Integer getTabletLabelOriginY() {
        return tabletLabelOriginY;
    }

    public void setTabletLabelOriginY(Integer tabletLabelOriginY) {
        this.tabletLabelOriginY = tabletLabelOriginY;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    /**
     * update_date is stored and returned as raw text, and no date parsing happens here.
     */
    public String getUpdate_date() {
        return update_date;
    }

    public void setUpdate_date(String update_date) {
        this.update_date = update_date;
    }

    public Integer getSynced_status() {
        return synced_status;
    }

    /**
     * Accepts null, since the column is a boxed Integer with no constraint declared.
     */
    public void setSynced_status(Integer synced_status) {
        this.synced_status = synced_status;
    }

}
