/*
 * Maps one presentation slide to a database table through ORMLite, holding its position and the
 * names of its image, thumbnail, audio, PDF and video files. SlideHandler builds these objects
 * from server JSON and derives the image and thumbnail names from the presentation id and
 * position. It then creates or updates each row by slideId.
 */
package com.torbelor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Slide {

	/**
	 * Column name for presentationId, exposed so query code can filter slides by presentation
	 * without repeating the string.
	 */
	public static final String PRESENTATION_ID = "presentation_id";
	/**
	 * Matches the slidePosition field, whose column takes the field name because no column name is
	 * given.
	 */
	public static final String SLIDE_POSITION = "slidePosition";
	
	@DatabaseField(id = true)
	private Integer slideId;
	
	/**
	 * Declared NOT NULL, so a row cannot be stored without a presentation id.
	 */
	@DatabaseField(columnName = PRESENTATION_ID, canBeNull = false)
	private Integer presentationId;
	
	@DatabaseField
	private Integer slidePosition;
	
	/**
	 * SlideHandler sets this to presentationId_sPosition.jpg. For example, presentation 7 at
	 * position 3 gives 7_s3.jpg, and the thumbnail uses _t in place of _s.
	 */
	@DatabaseField
	private String slideFilename;
	
	@DatabaseField
	private String slideName;
	
	@DatabaseField
	private String slideThumbnailFilename;
	
	@DatabaseField
	private String audioFilename;

	@DatabaseField
	private String webURL;
	
	@DatabaseField
	private String imagesURL;

	@DatabaseField
	private String pdfFilename;

	@DatabaseField
	private String videoFilename;
	
	@DatabaseField
	private String youTubeVideoID;
	
	@Override
	public String toString(){
		// Needs slideId and slidePosition to be set, because both are dereferenced. For example,
		// id 12 at position 3 with file 7_s3.jpg prints "12 @ Pos 3: 7_s3.jpg".
		return new StringBuilder(this.slideId.toString()).append(" @ Pos ").append(this.slidePosition.toString()).append(": ").append(this.slideFilename).toString();
	}

	public Integer getSlideId() {
		return slideId;
	}

	public void setSlideId(Integer slideId) {
		this.slideId = slideId;
	}

	public Integer getPresentationId() {
		return presentationId;
	}
	
	public void setPresentationId(Integer presentationId) {
		this.presentationId = presentationId;
	}
	
	/**
	 * Parses the server's text id with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException instead of being stored.
	 */
	public void setPresentationId(String presentationId) {
		this.presentationId = Integer.parseInt(presentationId);
	}

	public Integer getSlidePosition() {
		return slidePosition;
	}

	public void setSlidePosition(Integer slidePosition) {
		this.slidePosition = slidePosition;
	}

	public String getSlideFilename() {
		return slideFilename;
	}

	public void setSlideFilename(String slideFilename) {
		this.slideFilename = slideFilename;
	}
	
	public String getSlideName() {
		return slideName;
	}
	
	public void setSlideName(String slideName) {
		this.slideName = slideName;
	}

	public String getSlideThumbnailFilename() {
		return slideThumbnailFilename;
	}

	public void setSlideThumbnailFilename(String slideThumbnailFilename) {
		this.slideThumbnailFilename = slideThumbnailFilename;
	}

	public String getAudioFilename() {
		return audioFilename;
	}

	public void setAudioFilename(String audioFilename) {
		this.audioFilename = audioFilename;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	public String getImagesURL() {
		return imagesURL;
	}

	public void setImagesURL(String imagesURL) {
		this.imagesURL = imagesURL;
	}

	public String getPdfFilename() {
		return pdfFilename;
	}

	public void setPdfFilename(String pdfFilename) {
		this.pdfFilename = pdfFilename;
	}

	public String getVideoFilename() {
		return videoFilename;
	}

	public void setVideoFilename(String videoFilename) {
		this.videoFilename = videoFilename;
	}

	public String getYouTubeVideoID() {
		return youTubeVideoID;
	}

	public void setYouTubeVideoID(String youTubeVideoID) {
		this.youTubeVideoID = youTubeVideoID;
	}
}
