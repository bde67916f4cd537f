/*
 * Reads a server JSON reply whose records sit in a "message" array and writes MyAccount rows
 * through an ORMLite DAO. It also compares yyyy-MM-dd strings to decide whether a refresh is due.
 * Errors are logged and swallowed.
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

public class MyAccountHandler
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

	public void parseJSON(final String response, final RuntimeExceptionDao<MyAccount, Integer> dao) 
	{
		JSONObject object = null;
		try
		{
			object = (JSONObject) new JSONTokener(response).nextValue(); 

			JSONArray rows = object.getJSONArray("message");
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject rowJSON = rows.optJSONObject(i);
				// All three keys must be present integers; a missing one throws JSONException and
				// stops the loop.
				Integer id = Integer.valueOf(rowJSON.getInt("id"));
				Integer trainingItemID = Integer.valueOf(rowJSON.getInt("trainingItemID"));
				Integer libraryID = Integer.valueOf(rowJSON.getInt("libraryID"));
				
				// Elements whose trainingItemID or libraryID is 0 are skipped; id itself is not
				// checked.
				if(rowJSON != null && trainingItemID.intValue() != 0 && libraryID.intValue() != 0)
				{
					boolean update = true;
					// No JSON values are copied onto the record, so an existing row is written
					// back as loaded and a new one is created with only default field values.
					MyAccount record = dao.queryForId(id);
					
					if (null == record)
					{
						record = new MyAccount();
						update = false;
					}
										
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
