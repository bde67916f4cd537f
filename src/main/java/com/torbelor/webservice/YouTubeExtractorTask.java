package com.torbelor.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CDTraining;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a watch page, extracts the first stream URL from its embedded JSON, and saves it as the
 * training's file.
 */
public class YouTubeExtractorTask extends AsyncTask<String, Void, String>{
	
	private final String LOG_TAG = this.getClass().getSimpleName();
	
	private CDTraining mTraining;
	private RuntimeExceptionDao<CDTraining,Integer> mTrainingDao;
	private Context mContext;
	
	public YouTubeExtractorTask(Context c, CDTraining training, RuntimeExceptionDao<CDTraining,Integer> trainingDao){
		super();
		mContext = c;
		mTraining = training;		
		mTrainingDao = trainingDao;
	}
	
	/**
	 * With several URLs only the last page read is returned. An I/O error stops the loop and
	 * leaves html at the last page read, or null.
	 */
	protected String doInBackground(String... targetUrl) {
		
		String html = null;
		
		try {
		      for (String url: targetUrl) { 
		    	  
		    	  DefaultHttpClient httpClient = new DefaultHttpClient();
		    	  HttpGet httpGet = new HttpGet(url);
		    	  
		    	  //request the page as an iPhone browser
		    	  httpGet.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");
		              		          
		          HttpResponse httpResponse = httpClient.execute(httpGet);
		          HttpEntity httpEntity = httpResponse.getEntity();
		          html = EntityUtils.toString(httpEntity);
		      } 
		} catch (UnsupportedEncodingException e) {
		      
		     Log.e(LOG_TAG, e.toString());
		      
		} catch (ClientProtocolException e) {
		     
		     Log.e(LOG_TAG, e.toString());
		      
		} catch (IOException e) {
		      
		     Log.e(LOG_TAG, e.toString());
		      
		}

		
		return html;
	}
	
	protected void onPostExecute(String html){
		
		String youTubeOfflineUrl = "";
		
		//////////////////////////////////////
		//GET THE JSON DATA THAT WILL PROVIDE LINK TO OFFLINE VIDEO
		
		 //start extracting JSON data from YouTube watch HTML Page
	    String jsonStartString = "bootstrap_data = \")]}'";
	    if(html == null){
	    	return;
	    }
	    int jsonStartIndex = html.indexOf(jsonStartString);
	    
	    //if the jsonStartString was not found then remove spaces and try it again
	    if(jsonStartIndex == -1){
	    	 // Retries with the compact form of the marker, without spaces.
	    	 jsonStartString = jsonStartString.replace(" ", "");
	    	 jsonStartIndex = html.indexOf(jsonStartString);
	    }
	    
	    //after locating the jsonStartIndex, find the first opening bracket
	    jsonStartIndex = html.indexOf("{",jsonStartIndex);
	    
	    //the JSON data ends at the first closing bracket that is followed by a quotation mark and semi-colon
	    int jsonStopIndex = html.indexOf("}\";",jsonStartIndex) + 1;
	    
	    //stop if the JSON data could not be located in the page
	    if(jsonStartIndex == -1 || jsonStopIndex <= jsonStartIndex){
	    	Log.e(LOG_TAG, "JSON data not found in page");
	    	return;
	    }
	    
    
	    //get the exact JSON substring around the data
    	String YouTubeJSONDataSubstring =  html.substring(jsonStartIndex, jsonStopIndex);
		 
	    
	   //wrap the escaped data as a string value under "key" so the JSON parser can unescape it
	   YouTubeJSONDataSubstring = "{\"key\": \""+ YouTubeJSONDataSubstring +"\"}";
	    
	    //then get video URL and set it to youTubeOfflineUrl
	    try {
	    	
			JSONObject jsonObjectKey = new JSONObject(YouTubeJSONDataSubstring);
			
			//the unescaped data is itself JSON text, so it is parsed a second time
     		YouTubeJSONDataSubstring = jsonObjectKey.getString("key");
			
     		jsonObjectKey = new JSONObject(YouTubeJSONDataSubstring);
     		
     		//access the links to the videos, stored in fmt_stream_map attribute
     		JSONArray jsonArrayFmt_stream_map = jsonObjectKey.getJSONObject("content").getJSONObject("video").getJSONArray("fmt_stream_map");
     		
     		//locate the offline URL
     		youTubeOfflineUrl = jsonArrayFmt_stream_map.getJSONObject(0).getString("url");
     		 		
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		/////////////////////////////////////
		
		 mTraining.setFile(youTubeOfflineUrl);
		 // If parsing failed, the file is stored as an empty string. Only a null page or missing
		 // JSON leaves the record untouched.
		 mTrainingDao.createOrUpdate(mTraining);
	}

}
