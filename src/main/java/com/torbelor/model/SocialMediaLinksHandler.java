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

public class SocialMediaLinksHandler {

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
		if (updateString != null) {
			// Null server date means false, equal strings mean false, and only a strictly later
			// yyyy-MM-dd day means true. Unparsable dates are logged and give false.
			if(!updateString.equalsIgnoreCase(lastUpdateString)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				try {
					final Date update = sdf.parse(updateString);
					final Date lastUpdate = sdf.parse(lastUpdateString);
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
	 * @param response     the JSON String to parse
	 * @param dao          the entity cache for the app
	 */
	public void parseJSON(String response, RuntimeExceptionDao<SocialMediaLinks, Integer> dao){
		SocialMediaLinks socialMediaLinks;
		JSONArray jsonArray;
		JSONObject json = null;
		JSONObject jsonData = null;
		try{
			// The top level must be an object with a "data" array. Otherwise the cast fails and
			// the generic catch logs it.
			json = (JSONObject) new JSONTokener(response).nextValue();
			jsonArray = json.getJSONArray("data");
			int i = 0;
			while (i < jsonArray.length())  {
				// Non-object entries come back null and are skipped, as are entries whose "id" is
				// 0.
				jsonData = jsonArray.optJSONObject(i);
				// A missing "id" throws JSONException and abandons the rest of the array.
				final Integer uniqueID = jsonData != null ? jsonData.getInt("id") : 0;
				if (jsonData != null && uniqueID != 0) {

					// Try to retrieve the item from our database
					socialMediaLinks = dao.queryForId(uniqueID);

					final boolean update;
					// If the item does not exist in our database, then create it
					if (socialMediaLinks == null) {
						socialMediaLinks = new SocialMediaLinks();
						update = false;
					} else {
						update = true;
					}
					// The server "id" is both the queryForId key and the stored uniqueID.
					socialMediaLinks.setUniqueID(uniqueID);
					socialMediaLinks.setPrimaryGroupID(jsonData.getInt("primaryGroupID"));
					socialMediaLinks.setFacebook(jsonData.getString("facebook"));
					socialMediaLinks.setGoogle(jsonData.getString("google"));
					socialMediaLinks.setInstagram(jsonData.getString("instagram"));
					socialMediaLinks.setTwitter(jsonData.getString("twitter"));
					socialMediaLinks.setPinterest(jsonData.getString("pinterest"));
					socialMediaLinks.setLinkedin(jsonData.getString("linkedin"));
					socialMediaLinks.setTumblr(jsonData.getString("tumblr"));
					socialMediaLinks.setYoutube(jsonData.getString("youtube"));
					socialMediaLinks.setBlog(jsonData.getString("blog"));
					socialMediaLinks.setCustom_link_1(jsonData.getString("custom_link_1"));
					socialMediaLinks.setCustom_link_2(jsonData.getString("custom_link_2"));
					socialMediaLinks.setCustom_link_3(jsonData.getString("custom_link_3"));
					socialMediaLinks.setCustom_link_4(jsonData.getString("custom_link_4"));
					socialMediaLinks.setCustom_link_5(jsonData.getString("custom_link_5"));
					// Marks the row as coming from the server.
					socialMediaLinks.setSynced_status(0);
					socialMediaLinks.setUpdate_date(jsonData.getString("update_date"));
					if (update) {
						dao.update(socialMediaLinks);
					} else {
						dao.create(socialMediaLinks);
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
