/*
 * Downloads the team list from a web endpoint on a background thread and merges it into the local
 * Team table. onPreExecute opens the DAO before doInBackground runs. doInBackground fetches and
 * parses the JSON, then updates or inserts each team by id. onPostExecute drops the DAO and helper
 * references, so the task must be run through execute for the DAO to exist.
 */
package com.torbelor.model;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamAsyncTask extends AsyncTask<String, Integer, String>{

	private final String GET_TEAMS_URL = "http://www.teamsync.example/mobileapp/admin/push/getTeams.php";
	private DatabaseHelper mDbHelper = null;
	private RuntimeExceptionDao<Team, Integer> mTeamDao;
	private Context mContext;
	
	public TeamAsyncTask(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mTeamDao = getHelper().getTeamDao();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// Get the teams from the web site
			ArrayList<Team> webTeams = getTeamsFromWeb(GET_TEAMS_URL);
			
			// Iterate through the list and store in to local database
			for(Team webTeam : webTeams) {
				// An existing team only takes the server's name and keeps its other stored fields,
				// while a team not yet stored is inserted whole.
				Team dbTeam = mTeamDao.queryForId(webTeam.getTeamId());
				if(dbTeam != null) {
					dbTeam.setName(webTeam.getName());
					mTeamDao.update(dbTeam);
				} else {
					mTeamDao.create(webTeam);
				}
			}
			
		} catch (IOException e) {
			// A network failure is only printed, so the table stays as it was and the task still
			// returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mTeamDao.queryForAll();
		mTeamDao = null;
		// drop the helper reference
		mDbHelper = null;
	}

	private ArrayList<Team> getTeamsFromWeb(String path) throws IOException {
		BufferedReader reader = null;
		ArrayList<Team> teams = new ArrayList<Team>();
		try {
			URL url = new URL(path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			// A read waits at most 15 seconds (15000 ms) before it fails, and doInBackground
			// catches the failure as an IOException.
			c.setReadTimeout(15000);
			c.connect();
			reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
			StringBuilder buf = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
			    buf.append(line + "\n");
			}
			String responseString = buf.toString();
			// A malformed body or record is only printed, and the teams parsed before the failure
			// are still returned. For example, if the third record fails, the first two are
			// stored.
			try {
				JSONObject jsonResponse = new JSONObject(responseString);
				JSONArray results = jsonResponse.getJSONArray("results");
				// Loop through the records and create a new team entry for each
				for(int i = 0; i < results.length(); i++) {
					JSONObject dbEntry = results.getJSONObject(i);
					Team team = new Team(dbEntry);
					teams.add(team);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return teams;
	}
	
	private DatabaseHelper getHelper() {
		// The helper is fetched once from OpenHelperManager and reused until onPostExecute clears
		// it.
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return mDbHelper;
	}

}
