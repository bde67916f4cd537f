/*
 * Turns a training-list JSON reply into CDTraining rows. Each live entry is copied field by field,
 * its file and thumbnail are URL-encoded, a relative file gets the base URL prefix, and the row is
 * upserted, while entries flagged deleted are removed by id. Entries with a YouTube link are also
 * handed, with the same DAO, to a YouTubeExtractorTask.
 */
package com.torbelor.model;

import android.content.Context;
import android.os.Debug;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.presentation.R;
import com.torbelor.webservice.YouTubeExtractorTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CDTrainingHandler 
{
	private final String LOG_TAG = getClass().getSimpleName();
	private Context ctx;

	
	public CDTrainingHandler(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns -1 only when errorcode is "-1"; otherwise 0, even when a JSON or encoding error
	 * stops the loop part way, leaving earlier entries already written.
	 */
	public int parseCDTrainingJSON(String jsonString, RuntimeExceptionDao<CDTraining, Integer> CDtrainingDao)
	{
		try {
			
			JSONTokener tokener   = new JSONTokener(jsonString);
			JSONObject inputObject = (JSONObject) tokener.nextValue();
			String errorCode = inputObject.getString("errorcode");
			
			if (errorCode.equals("-1")) {
				return -1;
			}
			
			Integer catId = 0;
			JSONArray CDtraining = inputObject.getJSONArray("message");
			
			Integer index = 0;
			// Walks until the first null slot or the end of the array, since isNull is true past
			// the last index.
			while(!CDtraining.isNull(index)) {
				JSONObject cdtJSON = CDtraining.getJSONObject(index);
				catId =  cdtJSON.getInt("id");
				
			    // 0 not deleted, 1 deleted
				Integer deleted = cdtJSON.getInt("deleted");
				CDTraining cdt = new CDTraining();
				
				if (deleted == 1) {
					// go to the next one
					try {
						CDtrainingDao.deleteById(catId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					index++;
					continue;
				}
				
				cdt.setCatId(catId);
				cdt.setUniqueId(cdtJSON.getInt("id"));
				cdt.setCategoryId(cdtJSON.getInt("category_id"));
				
				cdt.setType(cdtJSON.getString("type"));

				cdt.setTitle(cdtJSON.getString("title"));

				cdt.setDescription(cdtJSON.getString("description"));
				// Spaces become %20 while slashes and colons stay literal, e.g. "docs/my file.pdf"
				// becomes "docs/my%20file.pdf".
				cdt.setFile(URLEncoder.encode(cdtJSON.getString("file"), "UTF-8").replace("+", "%20").replace("%2F", "/").replace("%3A", ":"));
				cdt.setYouTube(cdtJSON.getString("youtube"));
				cdt.setThumbnail(URLEncoder.encode(cdtJSON.getString("thumbnail"), "UTF-8").replace("+", "%20"));
				cdt.setFeatured(cdtJSON.getInt("featured"));
				cdt.setFree(cdtJSON.getInt("free"));
				cdt.setCreated(cdtJSON.optString("created"));
				// Reset on every sync, so upserting an existing row clears its seen flag.
				cdt.setHasBeenSeen(false);
				// True unless the value is exactly "0"; a missing key gives an empty string and so
				// also true.
				cdt.setCanShare(!cdtJSON.optString("canShare").equals("0"));
				
				// if the file (PDF) is not an absolute path, append the base URL to it
				String filePath = cdt.getFile();
				if(!filePath.isEmpty() && !cdt.getFile().startsWith("http")) {
					cdt.setFile(ctx.getResources().getString(R.string.base_url) + "/uploads/training/" + filePath);
				}
				
				if(!cdt.getYouTube().isEmpty()) {
					YouTubeExtractorTask yte = new YouTubeExtractorTask(ctx, cdt, CDtrainingDao);
					yte.execute(cdt.getYouTube());
				}	
				
				if(!cdt.getThumbnail().isEmpty()) {
					Double thumbSize = (Debug.getNativeHeapFreeSize() / 1048576.0);
				}
				
				CDtrainingDao.createOrUpdate(cdt);
				index++;
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}
	

}
