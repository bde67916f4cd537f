/*
 * Replaces the SideMenu table with the rows of a JSON response, and checks whether a server date
 * string is newer than a stored one. isUpdateNeeded works as in PresetsHandler. parseJSON clears
 * the table when the "data" array is non-empty, then writes each valid entry through the ORMLite
 * DAO. Errors are logged, not rethrown.
 */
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

public class SideMenuHandler {

	private final String LOG_TAG = getClass().getSimpleName();

	public boolean isUpdateNeeded(String updateString, String lastUpdateString) {
		boolean updateNeeded = false;
		if (updateString != null){
			if (!updateString.equalsIgnoreCase(lastUpdateString)){
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.ENGLISH);

				try {
					Date update = sdf.parse(updateString);
					Date lastUpdate = sdf.parse(lastUpdateString);
					updateNeeded = lastUpdate.before(update);

				} catch (ParseException e) {
					Log.e(LOG_TAG, e.getMessage());
					Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString );     
				}
			}
		}
		return updateNeeded;
	}

	public void parseJSON(String response, RuntimeExceptionDao<SideMenu, Integer> mDao){

		JSONObject json = null;

		try {
			json = (JSONObject) new JSONTokener(response).nextValue();

			JSONArray arrayAll = null;

			arrayAll = json.getJSONArray("data");

			// An empty "data" array leaves the current menu untouched instead of wiping it.
			if (arrayAll.length() > 0){
				// The raw statement relies on the table being named after the class, which is
				// ORMLite's default when @DatabaseTable gives no name.
				mDao.executeRaw("DELETE FROM SideMenu");

			}
			for (int i = 0; i < arrayAll.length(); i++) {
				JSONObject row = arrayAll.optJSONObject(i);

				if(row != null) {
					// A missing key throws here after the table was already cleared, so it keeps
					// only the rows written before the bad entry.
					Integer id = row.getInt("id");
					Integer sideMenuItemID = row.getInt("sideMenuItemID");
					Integer primaryGroupID = row.getInt("primaryGroupID");
					// Only the item and group ids are checked for 0; the row id is not.
					if (sideMenuItemID != 0 && primaryGroupID != 0){
						boolean exists = true;

						SideMenu temp = mDao.queryForId(id);
						if (temp == null){				// doesn't exist
							temp = new SideMenu();
							exists = false;
						}

						// Properties that identify the object
						temp.setUniqueID(id);
						temp.setSideMenuItemID(id);

						// Properties inside the object
						
						temp.setSideMenuItemID (sideMenuItemID );
						temp.setPrimaryGroupID (primaryGroupID );
						temp.setPriority (row.getInt("priority") );

						// Sync_status = 0, if it's FALSE, then its it already downloaded
						temp.setSynced_status(0);
						temp.setUpdate_date( row.getString("update_date") );

						// After the delete, exists is true only when the same id occurred earlier
						// in this same response, and the later entry overwrites it.
						if (exists){
							mDao.update(temp);
						} else {
							mDao.create(temp);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: " + response + " object: " + json);
		} catch(Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
            e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
	}
}
