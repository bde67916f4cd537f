package com.torbelor.model;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SideMenuItemsHandler {

	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Determines if the data should be updated.  Basically checks
	 * to see if server has more up-to-date data than we do.
	 *
	 * @param updateString     update_date field from JSON retrieved from web.
	 * @param lastUpdateString last_update field from current data in database.
	 * @return                 true if the server date is later than the stored one
	 */
	public boolean isUpdateNeeded(String updateString, String lastUpdateString){
		boolean updateNeeded = false;
		// A null server date means no update. Equal strings, compared ignoring case, are treated
		// as already current and are never parsed.
		if (updateString != null) {
			if(!updateString.equalsIgnoreCase(lastUpdateString)){
				// Only a leading yyyy-MM-dd is read; parse() ignores trailing text, so any time of
				// day is dropped.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				try {
					final Date update = sdf.parse(updateString);
					final Date lastUpdate = sdf.parse(lastUpdateString);
					// Strictly later only: two values on the same day return false.
					if(lastUpdate.before(update)) {
						updateNeeded = true;
					}
				} catch (ParseException e) {
					Log.e(LOG_TAG, e.getMessage());
					Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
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
	 * @param sideMenuItemsDao       the entity cache for the app
	 */
	public void parseJSON(String response, RuntimeExceptionDao<SideMenuItems, Integer> sideMenuItemsDao){
		SideMenuItems sideMenuItems;
		JSONArray jsonArray;
		JSONObject json = null;
		JSONObject json_data = null;
		try{
			// The top level must be an object holding a "data" array. Anything else fails the cast
			// and lands in the generic catch.
			json = (JSONObject) new JSONTokener(response).nextValue();
			jsonArray = json.getJSONArray("data");
			int i = 0;
			while (i < jsonArray.length())  {
				// optJSONObject gives null for entries that are not objects. Those entries, and
				// ones with ID 0, are skipped without stopping the loop.
				json_data = jsonArray.optJSONObject(i);
				final Integer uniqueID = json_data != null ? json_data.getInt("sideMenuItemID") : 0;
				if (json_data != null && uniqueID != 0) {

					// Try to retrieve the item from our database
					sideMenuItems = sideMenuItemsDao.queryForId(uniqueID);

					final boolean update;
					// If the item does not exist in our database, then create it
					if (sideMenuItems == null) {
						sideMenuItems = new SideMenuItems();
						update = false;
					} else {
						update = true;
					}
					sideMenuItems.setUniqueID(uniqueID);
					sideMenuItems.setSideMenuItemID(uniqueID);
					sideMenuItems.setName(json_data.getString("name"));
					sideMenuItems.setKey(json_data.getString("key"));
					sideMenuItems.setType(json_data.getString("type"));
					sideMenuItems.setUrl_id(json_data.getInt("url_id"));
					sideMenuItems.setPresetID(json_data.getInt("presetID"));
					sideMenuItems.setLibraryID(json_data.getInt("libraryID"));
					sideMenuItems.setImageType(json_data.getString("imageType"));
					sideMenuItems.setImage(json_data.getString("image"));
					sideMenuItems.setAlwaysShow(json_data.getInt("alwaysShow"));
					// isNull is also true when the key is missing, so both cases store 0.
					if (!json_data.isNull("deleted")) {
						sideMenuItems.setDeleted(json_data.getInt("deleted"));
					} else {
						sideMenuItems.setDeleted(0);
					}

					sideMenuItems.setSynced_status(0);
					sideMenuItems.setUpdate_date(json_data.getString("update_date"));
					if (update) {
						sideMenuItemsDao.update(sideMenuItems);
					} else {
						sideMenuItemsDao.create(sideMenuItems);
					}
				}
				i++;
			}
		}catch(JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: " + response + " object: " + json);
		} catch (Exception e){
		    Log.e(LOG_TAG, " ");
            Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
            Log.e(LOG_TAG, "--------------------------------");
            Log.e(LOG_TAG, " ");
			
		}
	}
}
