/*
 * Loads Libraries rows from a server JSON reply through an ORMLite DAO, and compares yyyy-MM-dd
 * strings to decide whether a refresh is due. Each "data" element is looked up by its libraryID,
 * given its name, deleted flag, and update date, and then updated or created. Errors are logged
 * and swallowed.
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

public class LibrariesHandler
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

	public void parseJSON(final String response, final RuntimeExceptionDao<Libraries, Integer> dao) 
	{
		JSONObject object = null;
		try
		{
			object = (JSONObject) new JSONTokener(response).nextValue(); 

			JSONArray rows = object.getJSONArray("data");
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject rowJSON = rows.optJSONObject(i);
				// libraryID serves as both the primary key and the stored libraryID, so the two
				// always match for rows written here.
				Integer id = Integer.valueOf(rowJSON.getInt("libraryID"));
				
				// Elements whose libraryID is 0 are skipped.
				if(rowJSON != null && id.intValue() != 0)
				{
					boolean update = true;
					Libraries record = dao.queryForId(id);
					
					if (null == record)
					{
						record = new Libraries();
						update = false;
					}
					record.setUniqueID(id);
					record.setLibraryID(id);
					record.setName(rowJSON.getString("name"));
					// A null or missing deleted value becomes 0; synced_status is reset to 0 on
					// each write.
					if(!rowJSON.isNull("deleted"))
						record.setDeleted(rowJSON.getInt("deleted"));
					else
						record.setDeleted(0);
					record.setSynced_status(0);
					record.setUpdate_date(rowJSON.getString("update_date"));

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
