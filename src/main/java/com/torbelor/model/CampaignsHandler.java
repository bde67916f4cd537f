/*
 * Upserts campaign rows from a server JSON reply into the local Campaigns table, and offers the
 * same day-stamp comparison as CampaignSentHandler. Unlike CampaignSentHandler.parseJSON, it
 * stores no preferences and reads no datetime field.
 */
package com.torbelor.model;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CampaignsHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * True only for a non-null updateString that differs ignoring case and whose day, parsed as
	 * yyyy-MM-dd, is later than that of lastUpdateString; input that does not parse is logged and
	 * gives false.
	 */
	public boolean isUpdateNeeded(String updateString,String lastUpdateString){
		boolean updateNeeded = false;
		if(updateString!=null && !updateString.equalsIgnoreCase(lastUpdateString)){
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			try
			{
			    Date update = sdf.parse(updateString);
			    Date lastUpdate = sdf.parse(lastUpdateString);
			    updateNeeded= lastUpdate.before(update);
			}
			catch (ParseException e) 
			{
			    Log.e(LOG_TAG, e.getMessage());
			    Log.e(LOG_TAG,"Update: "+updateString+", Last: "+lastUpdateString);
			}
		}
		return updateNeeded;
	}
	public void parseJSON(String response,RuntimeExceptionDao<Campaigns, Integer> dao) {
		JSONObject object=null;
		try {
			object = (JSONObject) new JSONTokener(response).nextValue();
			JSONArray rows = object.getJSONArray("data");
			
			// Any JSONException stops the loop, leaving the rows before it saved and the later
			// rows untouched.
			for (int i = 0; i < rows.length(); ++i) {
				JSONObject rowJSON = rows.optJSONObject(i);
				Integer id = rowJSON.getInt("id");
				// The server id doubles as the local key, and rows whose id is 0 are skipped.
				if(rowJSON!=null && id!=0){
					Campaigns record = dao.queryForId(id);
					boolean update;
					if(record==null){
						update=false;
						record=new Campaigns();
					}else
						update=true;
					
					// optString turns a missing name into an empty string, while type,
					// availableDate, groupID and update_date must be present or parsing stops.
					record.setCampaignName(rowJSON.optString("campaignName"));
					record.setUniqueID(id);
					record.setType(rowJSON.getString("type"));
					record.setAvailableDate(rowJSON.getString("availableDate"));
					record.setGroupID(rowJSON.getInt("groupID"));
					if(!rowJSON.isNull("deleted"))
						record.setDeleted(rowJSON.getInt("deleted"));
					else
						record.setDeleted(0);
					// A null deleted value becomes 0, and a synced_status of 0 marks the row as
					// matching the server.
					record.setSynced_status(0);
					record.setUpdate_date(rowJSON.getString("update_date"));
					if(update)
						dao.update(record);
					else
						dao.create(record);
				}
			}
		}catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG,"JSON: "+response+" object: "+object);
		} catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
		
	}
}
