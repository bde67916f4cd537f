package com.torbelor.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.presentation.R;
import com.torbelor.utils.CommonAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAsyncTask extends AsyncTask<String, Integer, String> {

	private final String LOG_TAG = getClass().getSimpleName();
	private final String PREFS_NAME = "Notification";
	private final String GET_NOTIFICATIONS_URL = "/admin/push/getPushNotifications.php";

	private DatabaseHelper mDbHelper = null;

	private Context mContext;
	private RuntimeExceptionDao<Notification, Integer> mNotificationDao;
	private CommonAPI.NotificationsAsyncTaskListener listener;
	private CognitoCachingCredentialsProvider credentialsProvider;
	
	private int unreadCount;
	private int unreadTypeTwoCount;
	
	public NotificationAsyncTask(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("isaac", "onPreExecute");

		mNotificationDao = getHelper().getNotificationDao();
	}

	@Override
	protected String doInBackground(String... params) {

		Log.i("isaac", "doInBackground");

		List<Notification> notifications = null;

		// Get the Notifications
		if (mContext.getResources().getBoolean(R.bool.uses_dynamo_db)) {
			notifications = getNotificationsFromDynamo();
		} else {
			try {
				notifications = getNotificationsFromWeb(mContext.getResources()
						.getString(R.string.base_url)
						+ GET_NOTIFICATIONS_URL);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		// Now that we have a fresh list of messages, let's use them
		if (notifications != null){
			
			// Insert new notifications and update the existing ones
			for (Notification smNotification : notifications){
				
				Notification dbNotification = mNotificationDao.queryForId(smNotification.getNotificationId()); 
				if (dbNotification == null){
					smNotification.setUnread(true);
					smNotification.deleteLocally(false);
					mNotificationDao.create(smNotification);
				} else {		// Notification already exists in Database.  So update the fields
					dbNotification.setTitle(smNotification.getTitle());
					dbNotification.setMessage(smNotification.getMessage());
					dbNotification.setTeamId(smNotification.getTeamId());
					dbNotification.setDate(smNotification.getDate());
					dbNotification.setExpirationDate(smNotification.getExpirationDate());
					dbNotification.setDeletionDate(smNotification.getDeletionDate());
					dbNotification.setFlag(smNotification.getFlag());
					dbNotification.setIsHTML(smNotification.getIsHTML());
					
					mNotificationDao.update(dbNotification);
				}
			}
			
			// delete records with an expiration date that is before today, but make sure that they have been deleted
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			mNotificationDao.updateRaw("DELETE FROM notification WHERE"
					+ " expiration_date > '2000-01-01' and " + "expiration_date < '" + today + "'");
			mNotificationDao.updateRaw("DELETE FROM notification WHERE"
					+ " deletion_date > '2000-01-01' AND " + "deletion_date < '" + today + "'");

			
			unreadCount = 0; // keep track for the main toolbar button
			unreadTypeTwoCount = 0;
			
			notifications = mNotificationDao.queryForEq("is_deleted_locally", false);
			
			// Determine the number of Unread Notifications
			if (mContext.getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")){
				for (Notification note : notifications){

					// Separate notifications with flag = 1 for wealthgenerators app
					if (note.getFlag().equalsIgnoreCase("1")) {
						if (note.isUnread() == true)
							unreadTypeTwoCount++;

					} else {
						if (note.isUnread() == true)
							unreadCount++;
					}
				}	
				return null;
			} else {
				for (Notification note : notifications){
					if ( note.isUnread() == true )
					{
						unreadCount++;
					}
				}
				return null;
			}
		}
		return null;
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.i("isaac", "onPostExecute");

		// store the unread counts
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("unread_count", unreadCount);
		editor.commit();
		
		if (mContext.getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")){
			editor.putInt("unread_typetwo_count", unreadTypeTwoCount);
			editor.commit();
		}

		if(mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			Button baloon = (Button) activity.findViewById(R.id.NotificationsCircle);
			// not available when the notification page is open
			if(baloon != null) {

				// check for unread count
				if ( unreadCount > 0 ) {
					baloon.setText( "" + unreadCount );
					baloon.setVisibility( View.VISIBLE );
				} else {
					baloon.setVisibility( View.INVISIBLE );
				}
			}

			// Set Type Two Balloon Count for WealthGenerators app specifically
			if (mContext.getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")){

				Button baloonTwo = (Button) activity.findViewById(R.id.NotificationsTypeTwoCircle);
				if(baloonTwo != null) {
					// check for unread count
					if ( unreadTypeTwoCount > 0 ) {
						baloonTwo.setText( "" + unreadTypeTwoCount );
						baloonTwo.setVisibility( View.VISIBLE );
					} else {
						baloonTwo.setVisibility( View.INVISIBLE );
					}
				}
			}
		}
		mNotificationDao = null;
		mDbHelper = null;
		CommonAPI.notifyNotificationListnersOfUpdate(); // send a notification to any listerner that there is an update


	}

	/*
	 * Helpers
	 */

	private Date getToday() {
		Calendar cal = Calendar.getInstance();
		// remove one week to as a safe catch
		cal.add(Calendar.DATE, -7);
		return cal.getTime();
	}

	private String getTodayString() {
		String DATE_FORMAT = "yyyy-MM-dd";
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		return dateFormat.format(getToday());
	}

	/*
	 * Web Call Management
	 */

	private ArrayList<Notification> getNotificationsFromWeb(String path)
			throws IOException {

		ArrayList<Notification> notifications = new ArrayList<Notification>();

		//
		// Check if the last sync date is stored
		SharedPreferences sharedPref = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String lastSyncDate = sharedPref.getString("LastSyncDate", "1970-01-01");

		// Create the request
		StringBuilder buf = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(path);

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);

			// Get versionName from manifest
			String versionNumber = "";

			try {
				versionNumber = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Get app name from config (remove spaces)
			String app = mContext.getResources().getString(R.string.app_name)
					.replace(" ", "");

			// Get User ID
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// increase the version tag if there are changes to the webservice
			// args
			params
					.add(new BasicNameValuePair("LastSync", lastSyncDate + ""));
			params.add(new BasicNameValuePair("userID", "" + prefs.getInt("USER_ID", 0)));
			params.add(new BasicNameValuePair("platform", "Android"));
			params.add(new BasicNameValuePair("VersionNumber", versionNumber));
			params.add(new BasicNameValuePair("version", versionNumber));
			params.add(new BasicNameValuePair("AppVersion", app));
			params.add(new BasicNameValuePair("app", app));

			// Encode the params into the request body
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			// Execute the Status Line request to desired resource.

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) { // Download OK

				// store the sync date in SharedPreferences
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("LastSyncDate", getTodayString());
				editor.commit();

				// Save the string
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;

				while ((line = reader.readLine()) != null) {
					buf.append(line);
				}
				content.close();

			} else {
				Log.e(LOG_TAG, "JSON Failed to download file : " + path);
				return null;
			}

		} catch (Exception io) {
			Log.e("readJSONFeed", "Can't find: " + path);
			if (io.getLocalizedMessage() != null) {
				Log.e("readJSONFeed", io.getLocalizedMessage());
			}
			return null;
		}

		String responseString = buf.toString();

		// Debug - if we are running low on space for the log we'll manually post the rest
		String responseText = responseString;
		if (responseText.length() > 4000) {
			Log.v(LOG_TAG, "sb.length = " + responseText.length());

			final int chunkSize = 4000; // we'll break the log into chunks of 4000 characters
			int chunkCount = responseText.length() / chunkSize; // determine number of pages
			for (int i = 0; i <= chunkCount; i++) {
				int max = chunkSize * (i + 1);
				if (max >= responseText.length()) {
					Log.v(LOG_TAG, "chunk " + i + " of " + chunkCount + ":"
							+ responseText.substring(chunkSize * i));
				} else {
					Log.v(LOG_TAG, "chunk " + i + " of " + chunkCount + ":"
							+ responseText.substring(chunkSize * i, max));
				}
			}
		} else {
			Log.v(LOG_TAG, "response = " + responseText.toString());
		}

		//
		// Process File
		//
		try {
			JSONObject json = new JSONObject(responseString);
			
			JSONArray arrayAll = null;
			
			arrayAll = json.getJSONArray("results");
			for (int i = 0; i < arrayAll.length(); i++) {
				JSONObject notificationJson = arrayAll.getJSONObject(i);
				Notification temp = new Notification(notificationJson);
				notifications.add(temp);
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifications;

	}

	private ArrayList<Notification> getNotificationsFromDynamo(){
		
		if (credentialsProvider == null) {
			// Initialize the Amazon Cognito credentials provider
			credentialsProvider = getCredentials(mContext);
		}

		AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
		ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
		DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		int userID = prefs.getInt("USER_ID", -1);

		if (userID >= 1){

			// STEP 1: -- Get the groups that the user is allowed to access ---

			// We need to setup up the results variable type, and if app version is set, then
			// we need to generate the condition for that as well
			DynamoDBUserGroups groupsToFind = new DynamoDBUserGroups();

			// index by app version
            String app = mContext.getResources().getString(R.string.app_name);
            groupsToFind.setAppVersion(app);

			// once an object is generated and app version is set (if used), we set the
			// range key to be the userID, then set the hashKeyValues to the groupsToFind
			Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ)
					.withAttributeValueList(new AttributeValue().withN(Integer.toString(userID)));

			DynamoDBQueryExpression<DynamoDBUserGroups> queryExpression = new DynamoDBQueryExpression<DynamoDBUserGroups>()
					.withRangeKeyCondition("userID", rangeKeyCondition)
					.withHashKeyValues(groupsToFind);

			PaginatedQueryList<DynamoDBUserGroups> results = null;

			try {
				results = mapper.query(DynamoDBUserGroups.class, queryExpression);
				results.loadAllResults();
			} catch (ProvisionedThroughputExceededException e) {
				return null;
			} catch (AmazonClientException e) {
				return null;
			}

			List<String> userGroups = new ArrayList<String>();

			// iterate through the results, get the PK (UserID and AppVersion) and the attributeIDs
			// the attribute ID is groupID's
			for (DynamoDBUserGroups group : results) {
				Log.i("Notification", "group = " + group);
				String groupString = group.getGroupIDs();
				List<String> groupTemp = Arrays.asList(groupString.split("\\s*,\\s*"));
				userGroups.addAll(groupTemp);
			}

			Log.i("Notification", "Start of Step 2");


			// STEP 2 - Get the messages that the user should have access to based apon
			// the groups chosen in Step 1 and dates



			// Check if the last sync date is stored
			SharedPreferences sharedPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			long lastDynamoSyncUnixTime = sharedPref.getLong("lastDynamoSyncUnixTime", 0);

			// setup todays date
			long dateUnixTime = System.currentTimeMillis() / 1000;


			DynamoDBPushNotificationsMessages messageToFind = new DynamoDBPushNotificationsMessages();


			// Step 2.4.1 - if a column is being used as a key, then enter it in the condition as
			// we have to create the object before making the search
			// index by app version
            messageToFind.setAppVersion(app);

			// 2.4.2 - Setup the filtering, since we have sortableAttributes that can be used
			// as a filter, we setup the filter to that value and create an
			// expressionAttributeValue so that we get just the messages:
			// (a) that expire after now
			// (b) haven't been deleted
			// (c) whose date is after the last sync (pulls all on the first run)
			Map<String, AttributeValue> expressionAttributeValues = new HashMap<String, AttributeValue>();
			expressionAttributeValues.put(":date1", new AttributeValue().withN(Long.toString(dateUnixTime)));
			expressionAttributeValues.put(":date2", new AttributeValue().withN(Long.toString(dateUnixTime)));
			expressionAttributeValues.put(":date3", new AttributeValue().withN(Long.toString(lastDynamoSyncUnixTime)));

			// 2.4.3 - Define the filter expression (expiration and deletion after now, date after last sync)
			DynamoDBQueryExpression<DynamoDBPushNotificationsMessages> oldMessages = new DynamoDBQueryExpression<DynamoDBPushNotificationsMessages>();
			oldMessages.withHashKeyValues(messageToFind);
			oldMessages.withFilterExpression("expirationDateUnixTimeStamp >= :date1 AND deletedDateUnixTimeStamp >= :date2 AND dateUnixTimeStamp >= :date3");
			oldMessages.withExpressionAttributeValues(expressionAttributeValues);

			PaginatedQueryList<DynamoDBPushNotificationsMessages> results2 = null;

			try {
				results2 = mapper.query(DynamoDBPushNotificationsMessages.class, oldMessages);
				results2.loadAllResults();
			} catch (ProvisionedThroughputExceededException e) {
				return null;
			} catch (AmazonClientException e) {
				return null;
			}

			// now results2 contains all messages that match the filter


			Log.i("Notification", "unix time: " + dateUnixTime);

			List<Notification> messages = new ArrayList<Notification>();

			// step 2.5 - take the results list of messages and iterate through the list
			for (DynamoDBPushNotificationsMessages message : results2) {

				boolean addMessage = false;

				// determine if the message should be visible
				if(!message.getType().equalsIgnoreCase("group")){
					addMessage = true;
				} else {

					String messageGroupIDsString = message.getGroupIDs();

					messageGroupIDsString = messageGroupIDsString.replace("Array", "");

					List<String> messageGroups = new ArrayList<String>();
					List<String> groupTemp = Arrays.asList(messageGroupIDsString.split("\\s*,\\s*"));
					messageGroups.addAll(groupTemp);

					// determine if the message belongs to a group(s) that the user belongs to

					for (String groupID : messageGroups){

						for (String userGroupID : userGroups){
							if (groupID.equalsIgnoreCase(userGroupID)){
								addMessage = true;
							}
						}
					}
				}


				if (addMessage){
					Notification newMessage = new Notification(message);
					messages.add(newMessage);
				} else {
					Log.i("Notification", "Don't Add.  User was not in message group.  Title = " + message.getTitle() + " :: Type = " +
						message.getType() + " :: groups = " + message.getGroupIDs());
				}

				// set the unix timestamp so that duplicate messages do not get downloaded
				long newTimeStamp = System.currentTimeMillis() / 1000;
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putLong("lastDynamoSyncUnixTime", newTimeStamp);
				editor.apply();
			}

			Log.i("Notification", "finished.  message count = : " + messages.size());
			return (ArrayList<Notification>) messages;

		} else { // user ID is less than 1 so we can't do anything
			return null;
		}
	}
	
	private DatabaseHelper getHelper() {
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(mContext,
					DatabaseHelper.class);
		}
		return mDbHelper;
	}

	private CognitoCachingCredentialsProvider getCredentials(Context context){

		// Create an Amazon Cognito credentials provider, using an unauthenticated
		// identity provider
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
				context.getApplicationContext(),
				"YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
				Regions.US_WEST_2 // Region
		);

		return credentialsProvider;
	}
}
