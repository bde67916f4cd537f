/*
 * Syncs campaign e-mails from a JSON reply into the local table and decides, by comparing two date
 * strings, whether a fresh download is due. parseJSON upserts each entry with a nonzero id,
 * choosing update or create by looking the id up first.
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

public class CampaignEmailsHandler {

	private final String LOG_TAG = getClass().getSimpleName();
	
	
	 
	   /**
	    * Returns true only when update is non-null, differs from last ignoring case, both strings
	    * parse, and last is an earlier day; a parse failure is logged and gives false.
	    */
	   public boolean isUpdateNeeded(String update, String last) {

		   boolean updateCampaignEmails = false;
		   if (update != null && !update.equalsIgnoreCase(last)) {
		      Date updateDate;
		      Date lastDate;
		      SimpleDateFormat mysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		      try {
		    	  // parse reads only the leading yyyy-MM-dd, so any time after it is ignored and
		    	  // two stamps on the same day compare equal, giving false.
		    	  updateDate = (Date) mysqlDateFormat.parse(update);
		    	  lastDate = (Date) mysqlDateFormat.parse(last);
		    	  updateCampaignEmails = lastDate.before(updateDate);
		      } catch (ParseException e) {
		          Log.e(LOG_TAG, e.getMessage());
		          Log.e(LOG_TAG, "Update: " + update + ", Last: " + last);
		      }
		      
		   }
		   return updateCampaignEmails;
	   }

	public void parseJSON(String jsonString, RuntimeExceptionDao<CampaignEmails, Integer> CADao) {
		JSONObject inputObject = null;
	      
		try {
			JSONTokener tokener    = new JSONTokener(jsonString);
			inputObject = (JSONObject) tokener.nextValue();

			JSONArray data = inputObject.getJSONArray("data");

			for (int i = 0; i < data.length(); i++) {
				JSONObject dataObject = data.optJSONObject(i);
				// Entries that are not objects or that carry id 0 are skipped.
				Integer uniqueId = (dataObject != null) ? dataObject.getInt("id") : 0;
				if (dataObject != null && uniqueId.intValue() != 0) {
					// get object from db
					CampaignEmails ca = CADao.queryForId(uniqueId);
					boolean update = (ca != null);
					if(!update) {
						ca = new CampaignEmails();
					}
					ca.setUniqueID(uniqueId);
					ca.setCampaignID(dataObject.getInt("campaignID"));
					ca.setOrder(dataObject.getInt("order"));
					ca.setDaysLater(dataObject.getInt("daysLater"));
					ca.setTitle(dataObject.getString("title"));
					ca.setBody(dataObject.getString("body"));
					ca.setAttachmentIDs(dataObject.getString("attachmentIDs"));
					ca.setSynced_status(0);
					ca.setUpdate_date(dataObject.getString("update_date"));

					if(update) {
						CADao.update(ca);	
					} else {
						CADao.create(ca);
					}
				}
			}

		} catch (JSONException e) {
			// A JSON error aborts the rest of the array; entries handled before it stay stored.
			Log.e(LOG_TAG, e.getMessage());
			Log.d(LOG_TAG, "JSON: " + jsonString + " object: " + inputObject);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, " ");
			Log.e(LOG_TAG, "--------------------------------");
			e.printStackTrace();
			Log.e(LOG_TAG, "--------------------------------");
			Log.e(LOG_TAG, " ");
		}
		
	}

}
