/*
 * Replaces the LibraryGroups table with the pairs in a server JSON reply, and compares yyyy-MM-dd
 * strings to decide whether a refresh is due. parseJSON empties the table when the "data" array
 * has elements, then creates one row per valid element. Errors are logged and swallowed.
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

public class LibraryGroupsHandler
{
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * True only when the strings differ ignoring case, both parse as days, and the last date is
	 * strictly earlier.
	 */
	public boolean isUpdateNeeded(String updateString, String lastUpdateString)
	{
		boolean updateNeeded = false;
        if(updateString != null && !updateString.equalsIgnoreCase(lastUpdateString))
        {
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    		try
    		{
				Date update = sdf.parse(updateString);
				Date lastUpdate = sdf.parse(lastUpdateString);
				updateNeeded = lastUpdate.before(update);
			} 
    		catch (ParseException e) 
    		{
				Log.e(LOG_TAG, e.getMessage());
				Log.e(LOG_TAG, "Update: " + updateString + ", Last: " + lastUpdateString);
			}
        }
		return updateNeeded;       
	}

	public void parseJSON(final String response, final RuntimeExceptionDao<LibraryGroups, Integer> dao) 
	{
		JSONObject object = null;
		try
		{
			object = (JSONObject) new JSONTokener(response).nextValue(); 

			JSONArray rows = object.getJSONArray("data");
			// An empty array leaves existing rows in place. A non-empty one clears them all first,
			// so a failure partway through leaves only the rows created before it.
			if(rows.length() > 0)
				dao.executeRaw("DELETE FROM LibraryGroups");

			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject rowJSON = rows.optJSONObject(i);
				Integer trainingItemID = Integer.valueOf(rowJSON.getInt("trainingItemID"));
				Integer libraryID = Integer.valueOf(rowJSON.getInt("libraryID"));
				
				if(rowJSON != null && trainingItemID.intValue() != 0 && libraryID.intValue() != 0)
				{
					boolean update = true;
					// record starts null, so every kept element goes through create. The table was
					// just emptied, so index keys cannot clash.
					LibraryGroups record = null;
					
					if (null == record)
					{
						record = new LibraryGroups();
						update = false;
					}
					// The key is the array index: element 3 becomes uniqueID 3, and skipped
					// elements leave gaps.
					record.setUniqueID(i);
					record.setTrainingItemID(trainingItemID);
					record.setLibraryID(libraryID);
					record.setSynced_status(0);

					if(update)
						dao.update(record);
					else 
						dao.create(record);				
				}
			}
		}
		catch (JSONException e) {

			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: " + response + " object: " + object);
		}
		catch(Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
	}
}
