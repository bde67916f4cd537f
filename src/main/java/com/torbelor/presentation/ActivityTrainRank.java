/*
 * Lets the signed-in user see and change their rank, which is stored as one of the rank group ids
 * inside the user's comma-separated group id list. onCreate loads the user named by the USER_ID
 * preference and asks the server for the current group ids. response replaces the in-memory list,
 * and setCurrentRank then shows the rank. The selection dialog records a position that mRanksList
 * and mRanksIdsList share. Submit swaps any rank id in the list for the chosen one, saves the user
 * as dirty, uploads it and starts a library refresh.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.model.UserHandler;
import com.torbelor.webservice.WebService;
import com.torbelor.webservice.WebServiceCallbackHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrainRank extends BaseActivity implements WebServiceCallbackHandler {
	
	private DatabaseHelper databaseHelper 		= null;
	private RuntimeExceptionDao<User, Integer> 	mUserDao = null;
	private User mUser 					= null;
	private SharedPreferences prefs				= null;	
	/**
	 * Appended to the base_url string resource to form the request URL, with SYNC_METHOD passed to
	 * WebService as the script name.
	 */
	public final String SERVICE_URL 	= "api/";
	public final String SYNC_METHOD 	= "group_info_api.php";
	
	private ImageButton mSubmitButton;
	private ImageButton mSelectNewButton;
	private TextView mSelectNewText;
	private TextView mCurrentRankText;
	
	/**
	 * Rank names and their group ids are parallel lists, so the same position in both means the
	 * same rank. Position 0 ("None", id "-1") means no rank.
	 */
	private List<String> mRanksList;
	private List<String> mRanksIdsList;
	/**
	 * Position chosen in the dialog, or -1 when nothing has been chosen since the last submit or
	 * server reply. Submit refuses to go on while it is -1.
	 */
	private int mSelectedRankId;

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_train_rank);
		
		mSelectedRankId = -1; // invalid value for now
		
		findViews();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// A stored id of 0 counts as no signed-in user. mUser then stays null, no server request
		// is sent and the submit button returns at once.
		Integer userID = prefs.getInt("USER_ID", 0);
    	if (userID != 0) {
    		mUserDao = getHelper().getUserDao();
    		mUser = mUserDao.queryForId(userID);
    		getCurrentRank(); // retrieve the rank in background
    	}
		
	}
	
	/***********************************************************************************
	 * findViews
	 * 
	 * Initializes views for rank selection
	 ***********************************************************************************/
	private void findViews() {
		mSubmitButton = (ImageButton) findViewById(R.id.ibSubmit);
		mSelectNewButton = (ImageButton) findViewById(R.id.ibSelectRank);
		mSelectNewText = (TextView) findViewById(R.id.tvSelectRank);
		mCurrentRankText = (TextView) findViewById(R.id.tvCurrentRank);
		
		mRanksList = Arrays.asList("None", "Consultant", "Manager", "Director", "Executive", "Elite", "Premier", 
				"Silver", "Gold", "Platinum", "Diamond", "Blue Diamond", "Presidential Diamond");
		
		mRanksIdsList = Arrays.asList("-1", "5", "6", "7", "8", "9", "10", 
				"11", "12", "13", "14", "15", "16");

		mSelectNewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CharSequence [] ranks = mRanksList.toArray(new CharSequence[0]);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrainRank.this);
				builder.setTitle("Select Rank");
				builder.setItems(ranks, new DialogInterface.OnClickListener() {					
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectNewText.setText(ranks[which]);
						// which is the dialog row, and it equals the position in both rank lists
						// because the items are built from mRanksList in order. Choosing "None"
						// gives 0, which later adds "-1" to the group list.
						mSelectedRankId = which;
					}
				});
				
				builder.show();
			}
		});
		
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUser == null)
					return;
				if (mSelectedRankId != -1) {
					
					// First take all currently existing ranks
					List<String> _groups = new ArrayList<String>(Arrays.asList(mUser.getGroupIDs().split(",")));
					
					// remove duplicates, if any
					Set<String> hs = new HashSet<String>();					
	        		// Passing through a HashSet drops repeated ids but also loses their order, so
	        		// "2,6,6" comes back as ["2","6"] or ["6","2"].
	        		hs.addAll(_groups);
	        		_groups.clear();
	        		_groups.addAll(hs);
	        		
	        		// Now remove all rank tags (except element 0). There shouldn't be any doubles
	        		// left in this group list to remove
	        		for (int i = 1; i < mRanksIdsList.size(); i++) {
	        			int index = _groups.indexOf(mRanksIdsList.get(i));
	        			if (index != -1) {
	        				_groups.remove(index);
	        				// Stepping i back re-checks the same rank id after a removal, so every
	        				// copy of it is removed before moving on. Example: with ["2","6"], id
	        				// "6" is found at i=2 and removed, and i returns to 2 for one more
	        				// lookup that finds nothing.
	        				i--;
	        			}
	        		}
	        			        		
	        		// Now add the new rank
	        		_groups.add(mRanksIdsList.get(mSelectedRankId));
		        	
	        		// Save new list
		        	String strGroups = _groups.toString().replace("[", "").replace("]", "").replace(", ", ",");
		        	// List.toString gives "[2, 12]". Stripping the brackets and the space after
		        	// each comma yields the stored form "2,12".
		        	mUser.setGroupIDs(strGroups);
	        		
		        	// Mark user as dirty and upload the change
					mUser.setSyncStatus(1);
					// The record is written with sync status 1 before uploadRecords is called, so
					// the stored copy already carries the new group ids.
					mUserDao.createOrUpdate(mUser);
					UserHandler h = new UserHandler();
					h.uploadRecords(ActivityTrainRank.this);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrainRank.this);
					builder.setMessage("Congratulations! You have successfully added your rank designation, and new Train By Rank content is now available for you in your Success Starts Here!");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					// show does not block, so the rank label is refreshed and the service started
					// right away, not after Continue is pressed.
					builder.show();
					
					// refresh current rank
					setCurrentRank();
					
					// force a sync
					refreshAction();
					
				} else {
					// no rank selected, ask user to input one
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrainRank.this);
					builder.setMessage("Select a rank to submit.");
					builder.setPositiveButton("Ok", null);
					builder.show();
				}
			}
		});
	}
	
	// Called to refresh localDB based on modifications made to user record
    private void refreshAction() {		
		// Started as a service, so the refresh runs apart from this activity and continues after
		// it closes.
		Intent refreshIntent = new Intent(this, UpdateCheckService.class);
        refreshIntent.putExtra("PARAM_BOOL_UPDATE_LIBRARY_ONLY", true);
		startService(refreshIntent);
	}
	
	
	/***********************************************************************************
	 * getCurrentRank
	 * 
	 * Retrieves current user rank setting from remote server
	 ***********************************************************************************/
	private void getCurrentRank() {
	    // Dereferences mUser, which is why onCreate calls this only after the user lookup. The
	    // reply arrives through response, with this activity as the callback handler.
	    Map<String, String> param = new HashMap<String, String>();
	    param.put("userID", mUser.getUserID().toString());
	    param.put("action", "getGroupIDs");
	    WebService ws = new WebService(getResources().getString(R.string.base_url) +
	        SERVICE_URL, SYNC_METHOD, param, this);
	    ws.execute();
	}
	
	
	
	/**
	 * Clears the pending choice and shows the rank whose id appears in the user's group list. When
	 * several rank ids appear, the one latest in mRanksIdsList wins because the loop keeps
	 * overwriting rankIdx. Example: groups "3,7,12" match "7" (Director, position 3) and then "12"
	 * (Gold, position 8), so Gold is shown. With no match rankIdx stays 0 and "None" is shown.
	 */
	private void setCurrentRank() {
		mSelectedRankId = -1;
		mSelectNewText.setText("");
		List<String> groups = new ArrayList<String>(Arrays.asList(mUser.getGroupIDs().split(",")));
		
		int rankIdx = 0;
		for (int i = 1; i < mRanksIdsList.size(); i++) {
			String userRankId = mRanksIdsList.get(i);			
			if (groups.contains(userRankId))
				rankIdx = i;		
		}
		
		// If no ranks in user's list of group IDs, then return it doesn't have one - rankIdx is 0
		mCurrentRankText.setText(mRanksList.get(rankIdx));
		mSelectNewText.setText("");
	}
	
	
	/***********************************************************************************
	 * getHelper: DatabaseHelper helper method
	 ***********************************************************************************/
	private DatabaseHelper getHelper() {
		// Fetched from OpenHelperManager on first use, then reused.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/***********************************************************************************
	 * response
	 * 
	 * WebServiceCallBack method. Replaces the user's group ids with the ones returned
	 * by the server, if any, and refreshes the displayed rank.
	 ***********************************************************************************/
	@Override
	public void response(String action, String response, String params) {
		
		String groups = "";
		JSONArray jArray = null;
		
		try {
        	// Expects a body shaped like {"results":{"data":[{"groupID":...},...]}}. The ids are
        	// joined with commas, so entries 3 and 12 give "3,12".
        	JSONObject jsonResponse = new JSONObject(response);
        	JSONObject jResObj = jsonResponse.getJSONObject("results");			
			jArray = jResObj.getJSONArray("data");
			
			for (int i=0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				String id = jObj.getString("groupID");
				if (groups.length() > 0)
					groups += ",";
				groups += id;
			}
			
		} catch (JSONException e) {
			// On a parse error, the ids gathered before the failure are kept.
			e.printStackTrace();
		}
		
		// An empty result leaves the user's existing group ids as they are. Only the in-memory
		// user changes here; nothing is written through mUserDao.
		if (groups.length() > 0)
			mUser.setGroupIDs(groups);
		
		setCurrentRank();
	}
	
}
