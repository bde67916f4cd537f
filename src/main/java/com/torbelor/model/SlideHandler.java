package com.torbelor.model;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SlideHandler {

	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Determines if the data should be updated.  Basically checks
	 * to see if server has more up-to-date data than we do.
	 *
	 * @param masterSlideLastMod     from the most recent JSON data from server
	 * @param currentSlideLastMod    from the current database table record
	 *
	 * @return boolean
	 */
	public boolean isSlideUpdateNeeded(String masterSlideLastMod, String currentSlideLastMod){
		boolean updateNeeded = false;
		if (masterSlideLastMod != null) {
			// Same rule as the other handlers. Null master means false, equal strings mean false,
			// and only a strictly later yyyy-MM-dd day means true.
			if(!masterSlideLastMod.equalsIgnoreCase(currentSlideLastMod)){
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				try {
					final Date masterSlideLastModDate = sdf.parse(masterSlideLastMod);
					final Date currentSlideLastModDate = sdf.parse(currentSlideLastMod);
					
					if(currentSlideLastModDate.before(masterSlideLastModDate)) {
						updateNeeded = true;
					}
				} catch (ParseException e) {
					Log.e(LOG_TAG, e.getMessage());
					Log.e(LOG_TAG, "Update: " + masterSlideLastMod + ", Last: " + currentSlideLastMod);
				}
			}
		}
		return updateNeeded;
	}
	
	
	/**
	 * Given a JSON String, parses the JSON and populates our database
	 * with the data.
	 *
	 * @param response               the JSON String to parse
	 * @param slideDao               the entity cache for the app
	 */
	public void parseSlideJSON(String response, RuntimeExceptionDao<Slide, Integer> slideDao){
		JSONArray jsonArray;
		JSONObject json_data = null;
		try{
			final Object json = new JSONTokener(response).nextValue();
			final JSONObject jsonObj = (JSONObject) json;
			jsonArray = jsonObj.getJSONArray("message");
			int i = 0;
			// isNull is true past the end and for a JSON null entry, so reading stops at the first
			// null element.
			while (!jsonArray.isNull(i)){
		        // The index is advanced here so the continue below cannot loop forever.
		        json_data = jsonArray.getJSONObject(i++);
		        // Get the slide ID in order to retrieve that entry from our database
		        final String slidePosition = json_data.getString("slidePosition");
		        final String presentationId = json_data.getString("presentationID");
		        final Integer slideId = json_data.getInt("slideID");

		        Slide slide = slideDao.queryForId(slideId);

				final boolean update;

		        // If the slide does not exist in our database, then create
		        // it.  Otherwise, we will update it with the JSON data
		        if(slide == null){
		        	slide = new Slide();
		        	update = false;
		        } else {
		        	update = true;
		        }

		        String slidePicture = json_data.getString("slidePic");
		        // If the server has not provided a slide picture name, then this is junk data
			    if(slidePicture.equalsIgnoreCase("")) {
				    continue;
				}

				slide.setSlidePosition(json_data.getInt("slidePosition"));
				slide.setSlideId(slideId);
				// Built from the raw strings, so digits are kept exactly as sent. For example,
				// presentationID "12" and slidePosition "3" give "12_s3.jpg" and "12_t3.jpg".
				slide.setSlideFilename(String.format("%s_s%s.jpg", presentationId, slidePosition));
				slide.setSlideThumbnailFilename(String.format("%s_t%s.jpg", presentationId, slidePosition));
				// A NumberFormatException here is not a JSONException, so it propagates to the
				// caller.
				slide.setPresentationId(presentationId);
				slide.setAudioFilename(json_data.getString("audioFilename"));
				slide.setWebURL(json_data.getString("webURL"));
				// imagesURL and youTubeVideoID are cleared on every sync, whatever the row held.
				slide.setImagesURL("");
				slide.setPdfFilename(json_data.getString("pdfFilename"));
				slide.setVideoFilename(json_data.getString("videoFilename"));
				slide.setYouTubeVideoID("");
				slide.setSlideName(json_data.getString("slide_name"));
				if(update){
					slideDao.update(slide);
					Log.d(LOG_TAG, "update: " + json_data.getString("slidePic"));
				} else {
					slideDao.create(slide);
					Log.d(LOG_TAG, "create: " + json_data.getString("slidePic"));
				}
				
		    }
		} catch(JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "Slide JSON: " + response);
		}
	}

	/**
	 * Given a master slides Zip file, unpacks the zip file contents into the specified
	 * destination directory.  Files already existing in the destination directory
	 * are replaced.
	 *
	 * @param source                The source zip file
	 * @param dest                  The destination folder
	 * @throws IOException          The result of file processing
	 */
	public void unpackMasterSlides (File source, File dest) throws IOException {

		// Create a new input stream based on the zip file
		final InputStream is = new FileInputStream(source);

		// Convert input stream to buffered to enable adequate speed
		final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

		ZipEntry ze;
	    dest.mkdirs();
		// The trailing separator makes the prefix check exact. Without it "/a/dest" would also
		// match "/a/dest2/x".
		String destPath = dest.getCanonicalPath();
		if (!destPath.endsWith(File.separator)) {
			destPath += File.separator;
		}
		while ((ze = zis.getNextEntry()) != null){
			// Building our file handler pointing to the new file
			final File destFile = new File(dest, ze.getName());
			// Entry names such as "../x" resolve outside dest and abort the unpack. Files
			// extracted before that point remain.
			if (!destFile.getCanonicalPath().startsWith(destPath)) {
				zis.close();
				throw new IOException("Zip entry outside destination folder: " + ze.getName());
			}
			if (ze.isDirectory()) {
				destFile.mkdirs();
				zis.closeEntry();
				continue;
			}
			// Parent folders are created here because a file entry may come without, or before,
			// its directory entry.
			destFile.getParentFile().mkdirs();
			// The old file is removed so the entry fully replaces it.
			if(destFile.exists()){
				destFile.delete();
			}

			Log.d("SlideHandler", "Unzipping " + destFile.getName());
			// Creating an array of bytes with the BLOCK SIZE.
			final byte buffer[] = new byte[8192];
						
			// Creating the file content using the wrapper with a buffered output and then pushing data...
			// The size of the file is variable.
			final FileOutputStream fos = new FileOutputStream(destFile);
			final BufferedOutputStream out = new BufferedOutputStream(fos);
			int count;
			try{
				while ((count = zis.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.flush();
			} finally {			
				// Forces written bytes to storage before closing. Because it sits in finally, it
				// also runs when a write fails.
				fos.getFD().sync();
				out.close();
			}
			// Closing ze!
			zis.closeEntry();

		}
		zis.close();
	}
}
