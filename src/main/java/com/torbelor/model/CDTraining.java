/*
 * Holds one training item as an ORMLite table row, keyed by uniqueId, with plain getters and
 * setters over its columns; CDTrainingHandler fills it from JSON and stores it with
 * createOrUpdate. The fields are boxed types or strings, so any column never set reads back as
 * null.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CDTraining
{
	/**
	 * Primary key; the handler sets it from the same JSON id as catId, so both hold equal values
	 * for synced rows.
	 */
	@DatabaseField (id = true)
    private Integer uniqueId;
	@DatabaseField
	private Integer catId;
	@DatabaseField
	private String type;
	@DatabaseField
	private String file;
	@DatabaseField
	private String youtube;
	@DatabaseField
	private String thumbnail;
	@DatabaseField
	private String title;
	@DatabaseField
	private String kDescription;
	@DatabaseField
	private Integer kFree;
	@DatabaseField
	private Boolean hasBeenSeen;
	@DatabaseField
	private Boolean canShare;
	@DatabaseField
	private Boolean newItem;
	@DatabaseField
	private String created;
	@DatabaseField
	private Integer featured;
	@DatabaseField
	private String name;
	@DatabaseField
	private Integer forceNew;
	/**
	 * Reached through both setCategory_id/getCategory_id and setCategoryId/getCategoryId; either
	 * pair reads and writes this one field.
	 */
	@DatabaseField
	private Integer category_id;


	
	public void setHasBeenSeen(Boolean seen) {
		hasBeenSeen = seen;
	}
	
	/**
	 * Returns null rather than false when the flag was never set, so a caller that unboxes it
	 * needs a value stored first.
	 */
	public Boolean hasBeenSeen() {
		return hasBeenSeen;
	}
	
	public void setCanShare(Boolean can) {
		canShare = can;
	}
	
	public Boolean canShare() {
		return canShare;
	}

	public void setNewItem(Boolean val) {
		newItem = val;
	}
	
	public Boolean newItem() {
		return newItem;
	}

	public void setCreated(String val) {
		created = val;
	}
	
	public String getCreated() {
		return created;
	}

	public void setCategory_id(Integer val) {
		category_id = val;
	}
	
	public Integer getCategory_id() {
		return category_id;
	}

	
	
	
	public void setCatId(Integer val) {
		catId = val;
	}

	public Integer getCatId() {
		return catId;
	}
	
	public void setUniqueId(Integer val) {
		uniqueId = val;
	}
	
	public Integer getUniqueId() {
		return uniqueId;
	}

	public void setCategoryId(Integer val) {
		category_id = val;
	}
	
	public Integer getCategoryId() {
		return category_id;
	}
	
	public void setName(String val) {
		name = val;
	}
	
	public String getName() {
		return name;
	}

	public void setTitle(String val) {
		title = val;
	}

	public String getTitle() {
		return title;
	}
	
	public void setFile(String val) {
		file = val;
	}

	public String getFile() {
		return file;
	}

	public void setYouTube(String val) {
		youtube = val;
	}
	
	public String getYouTube() {
		return youtube;
	}

	public void setThumbnail(String val) {
		thumbnail = val;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}

	public void setType(String val) {
		type = val;
	}
	
	public String getType() {
		return type;
	}

	public void setDescription(String val) {
		kDescription = val;
	}
	
	public String getDescription() {
		return kDescription;
	}
	
	public void setFeatured(Integer val) {
		featured = val;
	}
	
	public Integer getFeatured() {
		return featured;
	}
	
	public void setFree(Integer val) {
		kFree = val;
	}
	
	public Integer getFree() {
		return kFree;
	}
	
	/**
	 * Needs category_id set, since toString is called on it; e.g. category 3 with name null gives
	 * "3: null".
	 */
	@Override
	public String toString() {
		return category_id.toString() + ": " + name;
	}

	
    public void setForceNew(int forceNew) {
        this.forceNew = forceNew;
    }

    public int getForceNew(int forceNew) {
        return this.forceNew;
    }
    
    /**
     * Unboxes forceNew, so it must have been set; any nonzero value, including a negative one,
     * yields true and only 0 yields false.
     */
    public boolean doForceNew() {
        if(forceNew == 0) {
            return false;
        }
        return true;
    }
}
