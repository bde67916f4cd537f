/*
 * Shows the signed-in user's progress toward per-action goals and a leaderboard, both fetched as
 * JSON over POST through Volley requests queued on the application object. Setup finds the views,
 * wires the period, phone-tab, search and leaderboard-type controls, then loads goals for the
 * signed-in user. Each successful goals response fills the goal grid and bar graph and then
 * reloads the overall leaderboard for the same period. Each successful leaderboard response also
 * rebuilds the search suggestions, and picking one switches `selectedUserId` and reloads the
 * goals. That field and the checked period button are the state the requests share.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torbelor.customui.ExpandableHeightGridView;
import com.torbelor.customui.GoalsBarGraph;
import com.torbelor.customui.GoalsGridView;
import com.torbelor.model.DataManager;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose goal and leaderboard panels are filled only by asynchronous server responses;
 * failed requests leave the panels as they were.
 */
@SuppressWarnings("deprecation")
public class ActivityAnalytics extends BaseActivity {

	private LinearLayout llLeaderboard;
	private LinearLayout leaderboardHeader;
	private RadioGroup periodGroup;
	private RadioGroup phoneGroup;
	@SuppressWarnings("unused")
	private GoalsArrayAdapter gAdapter;
	private LeaderboardArrayAdapter lAdapter;
	private GoalsBarGraph goals;
	private ExpandableHeightGridView gvGoalItems;
	private ListView lvLeaderboard;
	private TextView tvLeaderboard_period;
	private Button bLeaderboardType;
	private SearchView searchView;
	private ScrollView svGoals;
	/**
	 * Whose goals are shown. It is null until the first `loadUserGoals` and is replaced by a
	 * picked search suggestion. It is also sent as the user id in goal requests, and leaderboard
	 * rows with a matching `userID` are pinned to the top.
	 */
	private String selectedUserId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analytics);

		findViews();
		setViews();
	}

	private void findViews() {
		llLeaderboard = (LinearLayout) findViewById(R.id.llLeaderboard);
		leaderboardHeader = (LinearLayout) findViewById(R.id.leaderboard_header);
		svGoals = (ScrollView) findViewById(R.id.svGoals);
		periodGroup = (RadioGroup) findViewById(R.id.periodGroup);
        // The phone/tab toggle exists only on non-tablet layouts, so on tablets `phoneGroup` stays
        // null and must not be used.
        if (!CommonAPI.isTablet(this)) {
		phoneGroup = (RadioGroup) findViewById(R.id.phoneGroup);
        }
		goals = (GoalsBarGraph) findViewById(R.id.goal_bar);
		gvGoalItems = (ExpandableHeightGridView) findViewById(R.id.gvGoalItems);
		lvLeaderboard = (ListView) findViewById(R.id.lvLeaderboard);
		tvLeaderboard_period = (TextView) findViewById(R.id.tvLeaderboard_period);
		bLeaderboardType = (Button) findViewById(R.id.bLeaderboard_type);
		searchView = (SearchView) findViewById(R.id.searchBar);
        // On phones the goals/leaderboard toggle is shown and the logo is hidden to make room.
        if (!CommonAPI.isTablet(this)) {
        ((RadioGroup)findViewById(R.id.phoneGroup)).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.NavLogo)).setVisibility(View.INVISIBLE);
        }
	}

	private void setViews() {
		
		GradientDrawable shape = new  GradientDrawable();
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Only the top corners are rounded by 20 pixels and the bottom edge
        // stays square.
        shape.setCornerRadii(new float[] { 20, 20, 20, 20, 0, 0, 0, 0});
        shape.setColor(Color.rgb(248, 192, 7));
		leaderboardHeader.setBackground(shape);
		
        if (!CommonAPI.isTablet(this)) {
		phoneGroup = (RadioGroup) findViewById(R.id.phoneGroup);
		// On phones only one panel shows at a time: checking goals shows the goals scroll view and
		// hides the leaderboard, and checking leaderboard does the reverse.
		phoneGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (checkedId == R.id.goals) {
					svGoals.setVisibility(View.VISIBLE);
					llLeaderboard.setVisibility(View.GONE);					
				} else if (checkedId == R.id.leaderboard) {
					svGoals.setVisibility(View.GONE);
					llLeaderboard.setVisibility(View.VISIBLE);
				}
			}
		});
        }
		
		// A new period updates the label and reloads goals for the current `selectedUserId`. That
		// reload then resets the leaderboard to Overall, so any chosen action filter is dropped.
		periodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				
				if (checkedId == R.id.weeklyPeriod) {
					tvLeaderboard_period.setText("Weekly");
				} else if (checkedId == R.id.monthlyPeriod) {
					tvLeaderboard_period.setText("Monthly");
				} else if (checkedId == R.id.allTimePeriod) {
					tvLeaderboard_period.setText("All Time");
				}
				
				loadGoals();
			}
		});

		
		// Returning false leaves default `SearchView` handling in place. Clearing the text calls
		// `loadUserGoals`, which reloads only when another user is selected, so clearing returns
		// the view to the signed-in user's goals.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
					loadUserGoals();
				}
				return false;
			}
		});
		
		// Builds a one-choice dialog where index 0 is Overall and each later index maps to an
		// action code at `which - 1`. For example, with the full list, tapping index 5 picks
		// `actionIds.get(4)`, which is "6". With `goals_no_drip` set, index 5 picks "9" instead.
		bLeaderboardType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(
						ActivityAnalytics.this);

				List<String> actionIds = new ArrayList<String>(Arrays.asList(new String[] {
						"2", "3", "10", "17", "6", "9", "11", "4", "18" } ));
				
				// The `goals_no_drip` resource flag removes action "6" from the choices. This
				// keeps the dialog in step with the goal list, which adds "6" only when the flag
				// is false.
				if (getResources().getBoolean(R.bool.goals_no_drip)) {
				actionIds = new ArrayList<String>(Arrays.asList(new String[] {
						"2", "3", "10", "17", "9", "11", "4", "18" } ));
				}

				// A final copy lets the anonymous click listener capture the list chosen above.
				final List<String> finalActionIds = actionIds;
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
						ActivityAnalytics.this,
						android.R.layout.simple_list_item_1);
				arrayAdapter.add("Overall");
				for (String action : finalActionIds) {
					arrayAdapter.add(getActionTitle(action));
				}

				builderSingle.setAdapter(arrayAdapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									bLeaderboardType.setText("Leaderboard");
									// Action "0" means Overall; `loadLeaders` sends no action
									// parameter for it.
									loadLeaders("0", getPeriod());
								} else {
									String strName = arrayAdapter.getItem(which);
									bLeaderboardType.setText(strName);
									loadLeaders(finalActionIds.get(which - 1),
											getPeriod());
								}
							}
						});
				builderSingle.show();
			}
		});
		
		// Runs the first goals load. Because `selectedUserId` is still null, the request is always
		// issued here.
		loadUserGoals();
	}

	/**
	 * Requires a checked period button, because the period is read from that button's own label.
	 * The label is lowercased with the default locale, so a button labelled "Weekly" sends
	 * "weekly", independent of the text set on `tvLeaderboard_period`.
	 */
	private String getPeriod() {
		RadioButton rBtn;
		RadioGroup rGroup = periodGroup;
		rBtn = (RadioButton) findViewById(rGroup.getCheckedRadioButtonId());
		return rBtn.getText().toString().toLowerCase();
	}
	
	/**
	 * Maps numeric action codes to display titles. Codes outside the listed cases give an empty
	 * string, and non-numeric input makes `parseInt` throw `NumberFormatException`.
	 */
	private String getActionTitle(String action) {
		String title = "";
		switch (Integer.parseInt(action)) {
		case 0:
			title = "Leaderboard";
			break;
		case 2:
			title = "Apps Launched";
			break;
		case 3:
			title = "Library Items Shared";
			break;
		case 4:
			title = "Presentations Shared";
			break;
		case 6:
			title = "Drip Campaigns";
			break;
		case 9:
			title = "Presentations Viewed";
			break;
		case 10:
			title = "Library Items Viewed";
			break;
		case 11:
			title = "App Shares";
			break;
		case 17:
			title = "Notifications Viewed";
			break;	
		case 18:
			title = "Contacts Loaded";
			break;
		}
		return title;
	}

	/**
	 * Reads the signed-in account through `DataManager` and reloads only when it differs from the
	 * current selection. Repeated calls while the user's own goals are shown send no request.
	 */
	private void loadUserGoals() {
		DataManager dataManager = new DataManager(this);
		User user = dataManager.userAccount();
		String userID = user.getUserID().toString();
		
		if (selectedUserId == null || !(selectedUserId.equals(userID))) {
			selectedUserId = userID;
	    	loadGoals();		
		}
	}	

	private void loadGoals() {
		loadGoals(selectedUserId, getPeriod());
	}

	/**
	 * Posts `userID` and `period` to `goals_api.php` under the `base_url` resource. On a
	 * successful status it builds two lists of strings, one count and one goal per action, in the
	 * order of `actionList`, and passes them to `displayGoals`. Request errors are ignored, and a
	 * `JSONException` while building parameters sends nothing.
	 */
	private void loadGoals(String userID, final String period) {
		String url = getResources().getString(R.string.base_url) + "api/goals_api.php";
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("userID", userID);
			parameters.put("period", period);

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.POST, 
					url,
					parameters,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							JSONObject results = response.optJSONObject("results");
							
							if (results != null) {
								String status = results.optString("status");
								if (status.equals("success")) {
									ArrayList<String> actionList = new ArrayList<String>();
									// This order, with "6" appended last unless `goals_no_drip` is
									// set, fixes the order of the goal grid cells. It differs from
									// the order of the leaderboard dialog.
									actionList.addAll(Arrays.asList(new String[] {
											"2", "10", "3", "11", "9", "4", "17", "18" }));
									
									if (!getResources().getBoolean(R.bool.goals_no_drip)) {
										actionList.add("6");
									}

									JSONArray goalArray = results.optJSONArray("goals");
									ArrayList<String> goalList = new ArrayList<String>();

									JSONArray countArray = results.optJSONArray("count");
									ArrayList<String> countList = new ArrayList<String>();

									// For each action the code scans both response arrays by their
									// action field, and an action absent from an array gets "0".
									// For example, if counts hold `{action:"2", count:"5"}` and
									// goals have no entry for "2", action "2" yields count "5" and
									// goal "0".
									for (int i = 0; i < actionList.size(); i++) {
										String action = actionList.get(i);

										Boolean countFound = false;

										for (int j = 0; j < countArray.length(); j++) {
											JSONObject obj = countArray.optJSONObject(j);
											String count = obj.optString("count");

											String countAction = obj.optString("action");

											if (action.equals(countAction)) {
												countList.add(count);
												countFound = true;
											}
										}

										if (!countFound) {
											countList.add("0");
										}

										Boolean goalFound = false;

										for (int j = 0; j < goalArray.length(); j++) {
											JSONObject obj = goalArray.optJSONObject(j);
											String goal = obj.optString("goal");

											String goalAction = obj.optString("action");

											if (action.equals(goalAction)) {
												goalList.add(goal);
												goalFound = true;
											}
										}

										if (!goalFound) {
											goalList.add("0");
										}
									}

									displayGoals(countList, goalList, actionList);
								}
							}
							
							// Runs for every response, whatever its status, so the leaderboard
							// always returns to Overall for the same period after goals load.
							bLeaderboardType.setText("Leaderboard");
							loadLeaders("0", period);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			
			// Requests go onto the queue owned by `BaseApplication`, and their listeners run
			// later.
			BaseApplication base = BaseApplication.getBaseApplication();
			base.add(jsObjRequest);
		} catch (JSONException e) {
		}
	}

	/**
	 * Posts `period`, and an action unless it is "0" (Overall), to `leaders_api.php`. Each leader
	 * becomes a row of [rank, "name - count"], and also an entry of [name, userID] for search
	 * suggestions. Both adapters are replaced on each successful response.
	 */
	private void loadLeaders(String action, final String period) {
		String url = getResources().getString(R.string.base_url) + "api/leaders_api.php";
		JSONObject parameters = new JSONObject();
		try {
			if (!action.equals("0")) {
				parameters.put("action", action);
			}
			
			parameters.put("period", period);
			
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.POST, 
					url,
					parameters, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							JSONObject results = response.optJSONObject("results");
							if (results!= null) {
								String status = results.optString("status");
								
								if (status.equals("success")) {
									JSONArray leaderArray = results.optJSONArray("leaders");
	
									List<List<String>> leaderList = new ArrayList<List<String>>();
									List<List<String>> searchList = new ArrayList<List<String>>();
									
									int rank = 0;
									int lastCount = 0;
									for (int i = 0; i < leaderArray.length(); i++) {
										JSONObject user = leaderArray.optJSONObject(i);
										List<String> userList = new ArrayList<String>();
										int actionCount = user.optInt("count");
										
										// Tied counts share a rank, and the next different count
										// takes its one-based position. For example, counts 10,
										// 10, 7 give ranks 1, 1, 3.
										if (actionCount != lastCount) {
											lastCount = actionCount;
											rank = i + 1;
										}
										
										userList.add(rank + "");
										
										String name = user.optString("firstName")
												+ " " + user.optString("lastName");
										
										// If the first and last names together are only spaces,
										// the username is shown instead.
										if (name.replace(" ", "").length() == 0) {
											name = user.optString("username");
										}
										
										userList.add(name + " - " + user.optString("count"));
										leaderList.add(userList);
										
										String userID = user.optString("userID");
										
										// The selected user's row is also inserted at index 0, so
										// it shows twice: pinned first and at its ranked place.
										if (userID.equals(selectedUserId)) {
											leaderList.add(0, userList);
										}
	
										List<String> searchItem = new ArrayList<String>();
										searchItem.add(name);
										searchItem.add(userID);
										searchList.add(searchItem);
									}
	
									
									lAdapter = new LeaderboardArrayAdapter(ActivityAnalytics.this, leaderList);
									lvLeaderboard.setAdapter(lAdapter);
									
									final List<List<String>> searchListFinal = searchList;
									searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(ActivityAnalytics.this, searchListFinal));
									
									// Suggestion cursors answer column 1 with the name and column
									// 2 with the user id. A click fills the query without
									// submitting it, switches `selectedUserId`, reloads goals
									// (which re-pins the new user in the leaderboard), and hides
									// the keyboard. Returning true marks the click as handled.
									searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
										@Override
										public boolean onSuggestionClick(int position) {
						                    Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
						                    searchView.setQuery(cursor.getString(1), false);
						                    selectedUserId = cursor.getString(2);
						    				loadGoals();	
						                    
											View view = getCurrentFocus();
											if (view != null) {
												InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
											}
											
						                    return true;
						                }
										
			
										@Override
										public boolean onSuggestionSelect(int position) {
											return false;
										}
									});
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							}
					});
			BaseApplication base = BaseApplication.getBaseApplication();
			base.add(jsObjRequest);
			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Combines the parallel lists by index into [action, count, goal] triples for the grid and
	 * sums each column for the bar graph. For example, counts 5 and 3 with goals 10 and 0 animate
	 * the bar toward 8 against a goal of 10. All three lists must be equally long and hold integer
	 * strings, or `parseInt` throws.
	 */
	private void displayGoals(ArrayList<String> countList, ArrayList<String> goalList, ArrayList<String> actionList) {
		int goalCount = 0;
		int countCount = 0;

		List<List<String>> combindedList = new ArrayList<List<String>>();
		for (int i = 0; i < actionList.size(); i++) {
			List<String> group = new ArrayList<String>();
			group.add(actionList.get(i));
			group.add(countList.get(i));
			group.add(goalList.get(i));
			combindedList.add(group);
			
			goalCount += Integer.parseInt(goalList.get(i));
			countCount += Integer.parseInt(countList.get(i));
		}

		gAdapter = new GoalsArrayAdapter(ActivityAnalytics.this, combindedList);
		gvGoalItems.setAdapter(gAdapter);
		gvGoalItems.setExpanded(true);
		
		GoalsBarGraph.BarAnimation anim = new GoalsBarGraph.BarAnimation(goals, 0, countCount, goalCount);
		goals.startAnimation(anim);
	}
	
	/**
	 * Renders each [action, count, goal] triple as an animated goal cell. Views are recycled
	 * through a holder stored in each view's tag.
	 */
	private class GoalsArrayAdapter extends ArrayAdapter<List<String>> {
		private LayoutInflater inflater;
		private Context context;

		public GoalsArrayAdapter(Context context, List<List<String>> theList){
			super(context, R.layout.gridview_cell_goalitems, R.id.goals_gridView, theList);
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated and gets a holder; a recycled cell keeps its holder, which is
			// bound again to the new position.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.gridview_cell_goalitems, null);
				holder = new ViewHolder(position, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder(position, convertView);
			}		
			return convertView;
		}
		
		class ViewHolder {
			int position;
			View root;
			
			private GoalsGridView gridView;			
			private ImageView download;
			
			public ViewHolder(int position, View root) {				
				this.position = position;
				this.root = root;
				gridView = (GoalsGridView) root.findViewById(R.id.goals_gridView);
				
				setViews();
			}
			
			public void refreshHolder(int position, View root) {
				this.position = position;
				this.root = root;
				setViews();
			}
			
			private void setViews() {
				// Index 0 of the item is the action code, index 1 the count (parsed as a float)
				// and index 2 the goal (parsed as an int). The animation starts at 0 each time the
				// cell is bound.
				List<String> item = getItem(position);
				
				gridView.setTitle(getActionTitle(item.get(0)));
				GoalsGridView.GoalAnimation anim = new GoalsGridView.GoalAnimation(gridView, 0, Float.parseFloat(item.get(1)), Integer.parseInt(item.get(2)));
				gridView.startAnimation(anim);
			}
		}
	}

	/**
	 * Renders [rank, label] leaderboard rows and reuses recycled views through a tagged holder.
	 */
	private class LeaderboardArrayAdapter extends ArrayAdapter<List<String>> {
		private LayoutInflater inflater;
		private Context context;

		public LeaderboardArrayAdapter(Context context, List<List<String>> theList){
			super(context, R.layout.listview_leaderboarditem, R.id.rank, theList);
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.listview_leaderboarditem, null);
				holder = new ViewHolder(position, convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder(position, convertView);
			}		
			return convertView;
		}

		class ViewHolder {
			int position;
			View root;
			
			private TextView rank;			
			private TextView name;			
			private ImageView download;
			
			public ViewHolder(int position, View root) {				
				this.position = position;
				this.root = root;
				rank = (TextView) root.findViewById(R.id.rank);
				name = (TextView) root.findViewById(R.id.name);
				
				setViews();
			}
			
			public void refreshHolder(int position, View root) {
				this.position = position;
				this.root = root;
				setViews();
			}
			
			private void setViews() {
				List<String> item = getItem(position);
				
				rank.setText(item.get(0));
				name.setText(item.get(1));
				
				int textColor;
				int lColor;
				int rColor;
				
				// Default colors
				int grayColor = Color.rgb(144, 145, 147);
				int whiteColor = Color.rgb(255, 255, 255);
				textColor = grayColor;
				lColor = Color.rgb(212, 212, 215);
				rColor = Color.rgb(197, 197, 203);

				// Row 0 is highlighted with white text. That row is the pinned selected user when
				// one matched, otherwise the top-ranked leader. Odd rows get a bluish tint, and
				// other rows keep the gray defaults.
				if (position == 0) {
					lColor = Color.rgb(227, 154, 156);
					rColor = Color.rgb(241, 119, 123);
					textColor = whiteColor;					
				} else if (position % 2 == 1 ) {
					lColor = Color.rgb(219, 223, 229);
					rColor = Color.rgb(228, 234, 244);					
					}
				
				this.rank.setTextColor(textColor);
				this.rank.setBackgroundColor(lColor);
				
				this.name.setTextColor(textColor);
				this.name.setBackgroundColor(rColor);
			}
		}
	}

	/**
	 * Starts with no cursor. Each filter pass builds a fresh `SuggestionsCursor` over the static
	 * `users` list, so the latest adapter constructed replaces the list that every later cursor
	 * reads.
	 */
	@SuppressWarnings({"unused"})
	public static class SearchSuggestionsAdapter extends SimpleCursorAdapter {

	    // Cursor adapters need an `_id` column. The "result" column is bound to `text1` of the
	    // simple list item.
	    private static final String[] mFields = {BaseColumns._ID, "result"};
	    private static final String[] mVisible = {"result"};
	    private static final int[] mViewIds = {android.R.id.text1};

	    private static List<List<String>> users;

	    public SearchSuggestionsAdapter(Context context, List<List<String>> userNames) {
	        super(context, android.R.layout.simple_list_item_1, null, mVisible, mViewIds, 0);
	        users = userNames;
	    }

	    @Override
	    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	         return new SuggestionsCursor(constraint);
	    }

	    private static class SuggestionsCursor extends AbstractCursor {

	        private ArrayList<String> mResults = new ArrayList<String>();
	        private ArrayList<String> mIds = new ArrayList<String>();

	        /**
	         * Copies every name and id, then, if a constraint is given, keeps only names
	         * containing it case-insensitively under `Locale.ROOT`. Both iterators advance and
	         * remove together so names and ids stay aligned by index. For example, "AN" keeps
	         * "Dana Smith". An empty constraint keeps every entry.
	         */
	        public SuggestionsCursor(CharSequence constraint) {
				for (int i = 0; i < users.size(); i++) {
					mResults.add(users.get(i).get(0));
					mIds.add(users.get(i).get(1));
				}

				if (!TextUtils.isEmpty(constraint)) {
		            String constraintString = constraint.toString()
		                    .toLowerCase(Locale.ROOT);
		            Iterator<String> iter = mResults.iterator();
		            Iterator<String> iter2 = mIds.iterator();
		            while (iter.hasNext()) {
		                if (iter2.hasNext()) {
		                    iter2.next();
		                    if (!iter.next().toLowerCase(Locale.ROOT)
		                            .contains(constraintString)) {
		                        iter.remove();
		                        iter2.remove();
		                    }
		                }
		            }
	        }
	        }

	        @Override
	        public int getCount() {
	            return mResults.size();
	        }

	        @Override
	        public String[] getColumnNames() {
	            return mFields;
	        }

	        @Override
	        public long getLong(int column) {
	            if (column == 0) {
	                // Column 0 (`_id`) is the row's current position, from `AbstractCursor`'s
	                // `mPos`.
	                return mPos;
	            }
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public String getString(int column) {
	            // Column 2 is not among the declared column names, but the suggestion click
	            // handler reads the user id from it.
	            if (column == 1) {
	                return mResults.get(mPos);
	            } else if (column == 2) {
	                return mIds.get(mPos);
	            }
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public short getShort(int column) {
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public int getInt(int column) {
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public float getFloat(int column) {
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public double getDouble(int column) {
	            throw new UnsupportedOperationException("unimplemented");
	        }

	        @Override
	        public boolean isNull(int column) {
	            // No value is ever reported as null, since every stored name and id is a string.
	            return false;
	        }
	    }
	}
}
