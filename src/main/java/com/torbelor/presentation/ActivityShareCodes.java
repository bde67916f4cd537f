/*
 * Shows the user's purchased share-code batches as a list, one row per purchase, and fills each
 * row with a sub-row for every active shared code plus an empty placeholder sub-row for every code
 * still unshared. Each onResume sends two Volley POST requests to the sync API. Their handlers
 * parse the replies into local DAOs and set a flag, and setListViewAfterCallbacks reloads the
 * adapter from DataManager only once both flags are true. Tapping a placeholder opens
 * FragmentShareToContact and remembers that sub-row's views in the ToCHANGE fields, so
 * codeSharedChangeRowViews can fill them in later. Buying codes goes through the billing helper
 * held in CommonAPI, and a finished purchase credits 10, 20 or 30 codes through DataManager.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torbelor.customui.CustomDialog;
import com.torbelor.inapppurchase.utils.IabBroadcastReceiver;
import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.inapppurchase.utils.IabResult;
import com.torbelor.inapppurchase.utils.Inventory;
import com.torbelor.inapppurchase.utils.Purchase;
import com.torbelor.model.AppCodesPurchased;
import com.torbelor.model.AppCodesPurchasedHandler;
import com.torbelor.model.AppCodesShared;
import com.torbelor.model.AppCodesSharedHandler;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DataManager;
import com.torbelor.utils.CommonAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityShareCodes extends BaseActivity implements View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {
	/**
	 * Tag for log lines written by the consume listener.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	private ImageView ibShareCodesInformation;
	private TextView tvShareCodesBuyMoreCodes;
	private ListView lvShareCodes;
	/**
	 * Public so CommonAPI.makeAndShowAlertDialog can be handed it; onPause dismisses whichever
	 * dialog it holds last.
	 */
	public AlertDialog alertDialog;
	
	private List<String> codePurchaseList;
	
	/**
	 * Request code passed to launchPurchaseFlow; the billing result comes back through
	 * onActivityResult, which lets the helper handle it.
	 */
	static final int RC_REQUEST = 10001;
	
	private DataManager dataManager;

	private AppCodesPurchasedHandler appCodesPurchasedHandler;
	private AppCodesSharedHandler appCodesSharedHandler;

	private List<AppCodesPurchased> appCodesPurchasedList;

	/**
	 * Set by the purchased-codes response; setListViewAfterCallbacks rebuilds the list only when
	 * this and codesSharedUpdated are both true.
	 */
	private boolean codesPurchasedUpdated;
	private boolean codesSharedUpdated;

	private AdapterShareCodes adapterShareCodes;

	/**
	 * Non-null while the share fragment is on screen; onBackPressed removes it first instead of
	 * closing the activity.
	 */
	private FragmentShareToContact fragmentShareToContact;
	/**
	 * These five views belong to the last sub-row whose share flow was opened;
	 * codeSharedChangeRowViews writes into them, so it must run only after a share was started.
	 */
	ImageView ivRow2CodeTrackingShareToCHANGE;
	TextView  tvRow2CodeTrackingSharedDateToCHANGE;
	TextView  tvRow2CodeTrackingDateUsedToCHANGE;
	TextView  tvRow2CodeTrackingSharedWithToCHANGE;
	TextView  tvRow2CodeTrackingCodeToCHANGE;
	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Copied from CommonAPI.mHelper when the inventory query finishes; purchaseCodes and the
	 * purchase listener use this copy.
	 */
	IabHelper mHelper;
	
	@Override
	public void onCreate(Bundle inState) {
		// Both update flags start false, so the list is not rebuilt until both network replies
		// have been parsed.
		super.onCreate(inState);
		setContentView(R.layout.activity_share_codes);
		dataManager = new DataManager(this);
		appCodesPurchasedHandler = new AppCodesPurchasedHandler();
		appCodesSharedHandler = new AppCodesSharedHandler();
		codesPurchasedUpdated = false;
		codesSharedUpdated = false;
		
		
		findViews();
		setViews();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // The two requests run in parallel and may finish in either order, which is why each
        // handler goes through the flag check in setListViewAfterCallbacks.
        getAppCodesPurchased();
        getAppCodesShared();
        
        // log stat
        CCUsageStatsManager.setContext(getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_ShareCodesPage);
    }
	
	@Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed here so it is not left attached to a window that is going away.
        if (alertDialog != null)
        	alertDialog.dismiss();
        
        CommonAPI.killCustomLoadingDialog();

		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// the call is wrapped instead of letting a second pause crash.
		try {
		    if (mBroadcastReceiver != null)
			    unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e) {
            e.printStackTrace();
		}
    }

	@Override  
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared helper makes later billing callbacks that check for null do nothing
        // after this activity is gone.
        CommonAPI.mHelper = null;
    }  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("dana", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// The result goes to super only when a helper exists and reports that it did not consume
		// the result; in every other case the result is only logged.
		if (CommonAPI.mHelper != null && !CommonAPI.mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
		else
			Log.d("dana", "onActivityResult handled by IABUtil.");
	}
	
	@Override
	public void onBackPressed() {
		if (fragmentShareToContact != null) {
			// The first back press only removes the share fragment; the activity closes on the
			// next press.
			getFragmentManager().beginTransaction().remove(fragmentShareToContact).commit();

			fragmentShareToContact = null;
		}
		else
			super.onBackPressed();
    }
	
	private void findViews() {
		ibShareCodesInformation = (ImageView) findViewById(R.id.ibShareCodesInformation);
		tvShareCodesBuyMoreCodes = (TextView) findViewById(R.id.tvShareCodesBuyMoreCodes);
		lvShareCodes = (ListView) findViewById(R.id.lvShareCodes);

		TextView helpButtonText = (TextView) findViewById(R.id.HelpButtonText);
		// The help controls are hidden on this screen; the null checks cover layouts that don't
		// include them.
		if (helpButtonText != null)
			helpButtonText.setVisibility(View.INVISIBLE);

		ImageButton HelpButton = (ImageButton) findViewById(R.id.HelpButton);
		if (HelpButton != null)
			HelpButton.setVisibility(View.INVISIBLE);
	}
	
	private void setViews() {
		tvShareCodesBuyMoreCodes.setOnClickListener(this);
		ibShareCodesInformation.setOnClickListener(this);
		
		// The list is first filled from the local cache, so rows appear before the sync replies
		// arrive; later replies replace the items in the same adapter.
		appCodesPurchasedList = dataManager.appCodesPurchased();
		if (adapterShareCodes == null) {
			adapterShareCodes = new AdapterShareCodes(this, appCodesPurchasedList);
			lvShareCodes.setAdapter(adapterShareCodes);
		}
		else
			adapterShareCodes.replaseAllItems(appCodesPurchasedList);
		
		//inApp billing
		mBroadcastReceiver = new IabBroadcastReceiver(this);
		// The inventory listener passed here is the one that later copies the ready helper into
		// mHelper.
		CommonAPI.setupIabHelperANDrecieversANDlisteners(this, mBroadcastReceiver, mGotInventoryListener);
	}
	
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d("dana", "Received broadcast notification. Querying inventory.");
		// Re-queries inventory through the copied helper when the billing broadcast reports a
		// change.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	/**
	 * Runs when the inventory query ends; only while CommonAPI still holds a helper does it take
	 * that helper and report a failed query in an alert.
	 */
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("dana", "Query inventory finished.");
			if (CommonAPI.mHelper != null) {
				mHelper = CommonAPI.mHelper;
				if (result.isFailure())
					CommonAPI.makeAndShowAlertDialog(alertDialog, ActivityShareCodes.this, "", "Failed to query inventory: " + result, "Ok");
			}
        }
    };
	
	private void setListViewAfterCallbacks() {
		// Both flags must be set, so one reply arriving alone leaves the list unchanged; a later
		// finishPurchase also refreshes only under this condition.
		if (codesSharedUpdated && codesPurchasedUpdated) {
			appCodesPurchasedList = dataManager.appCodesPurchased();
			if (adapterShareCodes == null) {
				adapterShareCodes = new AdapterShareCodes(this, appCodesPurchasedList);
				lvShareCodes.setAdapter(adapterShareCodes);
			}
			else
				adapterShareCodes.replaseAllItems(appCodesPurchasedList);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == tvShareCodesBuyMoreCodes) {
			codePurchaseList = new ArrayList<String>();
			
			// For the app names bsg, rain and 1vizn the button credits 10 codes locally right
			// away, with no billing flow.
			if (getString(R.string.app_name).equalsIgnoreCase("bsg") || getString(R.string.app_name).equalsIgnoreCase("rain")) {
				finishPurchase(10);
				Toast toast = Toast.makeText(ActivityShareCodes.this, getString(R.string.added_app_shares), Toast.LENGTH_LONG);
				toast.show();
			}
			else if (getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
				finishPurchase(10);
				Toast toast = Toast.makeText(ActivityShareCodes.this, getString(R.string.added_app_shares), Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				// Other app names get a sorted choice dialog built from codePurchaseList.
				Collections.sort(codePurchaseList);
				showChoiceDialog("Purchase More Share Codes", codePurchaseList);	
			}
		}
		else if (v == ibShareCodesInformation) {
			CustomDialog cd = new CustomDialog(this, 
					R.layout.diolog_sharecodes_info);
			// A transparent background lets the dialog layout draw its own shape.
			cd.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			cd.show();	
		}
	}

	
	public void showChoiceDialog(String title, List<String> items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Converts the list once so the dialog has a fixed array of labels; a tap's index is then
		// looked up in the same list.
		final String[] itemArray = items.toArray(new String[items.size()]);
		builder.setItems(itemArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String choice = items.get(which);
				// Labels are matched to SKUs by exact text, ignoring case, per app name; a label
				// with no match, or an app name other than bsg or 1vizn, buys nothing and only
				// closes the dialog.
				if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
					if (choice.equalsIgnoreCase("Buy 10 Codes: $9.99"))
						purchaseCodes("presentation_app_10_codes");
					else if (choice.equalsIgnoreCase("Buy 20 Codes: $18.99"))
						purchaseCodes("presentation_app_20_codes");
					else if (choice.equalsIgnoreCase("Buy 30 Codes: $27.99"))
						purchaseCodes("presentation_app_30_codes");
				}
				else if (getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
					if (choice.equalsIgnoreCase("Buy 10 Codes: $1.99"))
						purchaseCodes("presentation_app_10_codes");
					else if (choice.equalsIgnoreCase("Buy 20 Codes: $3.99"))
						purchaseCodes("presentation_app_20_codes");
					else if (choice.equalsIgnoreCase("Buy 30 Codes: $5.99"))
						purchaseCodes("presentation_app_30_codes");
				}
				
				dialog.dismiss();
			}
		});
		builder.setTitle(title);
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void purchaseCodes(String SKU) {
		String payload = "purchased";
		
		Log.d("dana", "Launching purchase flow for in app billing.");
		// launch the purchases flow
		mHelper.launchPurchaseFlow(this, SKU, IabHelper.ITEM_TYPE_INAPP, null, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper != null) {
	            if (result.isFailure())
	        		CommonAPI.makeAndShowAlertDialog(alertDialog, ActivityShareCodes.this, "", "Error purchasing: " + result, "Ok");
	        	else {
	        		// The SKU decides the credit: the 10, 20 and 30 code SKUs add 10, 20 and 30
	        		// codes; any other SKU adds none but is still consumed.
	        		String sku = purchase.getSku();
	        		if (sku.equals("presentation_app_10_codes"))
	        			finishPurchase(10);
	        		else if (sku.equals("presentation_app_20_codes"))
	        		    finishPurchase(20);
	        		else if (sku.equals("presentation_app_30_codes"))
					    finishPurchase(30);

	        		// Consuming the purchase lets the same consumable SKU be bought again; no
	        		// listener is passed, so nothing here reacts when consumption ends.
	        		mHelper.consumeAsync(purchase, null);
	        	}
	        }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; nothing in this class passes this listener to the helper.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            Log.d(LOG_TAG, "End consumption flow.");
        }
    };
	
	private void finishPurchase(Integer numCodes) {
		// A new DataManager is made for this call instead of using the field; the credit is stored
		// through it with this activity as context.
		DataManager dataManager = new DataManager(this);
		dataManager.purchaseShareCodes(numCodes, this);
		setListViewAfterCallbacks();
	}
	
	
	
	private void getAppCodesPurchased() {
		String url = this.getResources().getString(R.string.base_url) + "/api/" + "sync_api.php";
		
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
		    new Response.Listener<String>()
		    {
		        @Override
				public void onResponse(String response) {
		        	// Parses the reply into the purchased-codes DAO before the flag is set, so the
		        	// rebuild reads fresh rows.
		        	appCodesPurchasedHandler.parseJSON(response, dataManager.getHelper().getAppCodesPurchasedRuntimeDao(), getApplicationContext());
		        	codesPurchasedUpdated = true;
		        	setListViewAfterCallbacks();
		        }
		    },
		    new Response.ErrorListener()
		    {
		        @Override
				public void onErrorResponse(VolleyError error) {
		        	// On a network or server error the flag stays false, so the list keeps showing
		        	// the cached data.
		        	error.printStackTrace();
		        }
		    }
		    ){
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "AppCodesPurchased");
				params.put("api_table", "AppCodesPurchased");
		        params.put("api_action", "get");
		        
		        // USER_ID defaults to -1; only a positive id is sent, so for 0 or a missing id the
		        // request has no api_userID.
		        Integer userID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("USER_ID", -1);
		        if (userID > 0)
		        	params.put("api_userID", userID.toString());
		        
		        return params;
			}
		};

		BaseApplication base = BaseApplication.getBaseApplication();
		base.add(postRequest);
	}
	
	private void getAppCodesShared() {
		String url = this.getResources().getString(R.string.base_url) + "/api/" + "sync_api.php";
		
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				// Same flow as getAppCodesPurchased, but stores into the shared-codes DAO and sets
				// the other flag.
				appCodesSharedHandler.parseJSON(response, dataManager.getHelper().getAppCodesSharedRuntimeDao(), getApplicationContext());
				codesSharedUpdated = true;
				setListViewAfterCallbacks();
			}
		},
		new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}
				){
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "AppCodesShared");
				params.put("api_table", "AppCodesShared");
				params.put("api_action", "get");
		        
		        // Same user id rule as the purchased request: only ids above 0 are sent.
		        Integer userID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("USER_ID", -1);
		        if (userID > 0)
		        	params.put("api_userID", userID.toString());
		        
		        return params;
			}
		};

		BaseApplication base = BaseApplication.getBaseApplication();
		base.add(postRequest);
	}
	
	public void codeSharedChangeRowViews(String code, AppCodesShared appCodesShared) {
		// Tagging the icon with the new record is what makes the next tap on this sub-row unshare
		// instead of opening the share flow again.
		ivRow2CodeTrackingShareToCHANGE.setTag(appCodesShared);
		tvRow2CodeTrackingCodeToCHANGE.setText(code);
		// Shows today's date as the shared date, in yyyy/MM/dd form.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		tvRow2CodeTrackingSharedDateToCHANGE.setText(dateFormat.format(cal.getTime()));
		ivRow2CodeTrackingShareToCHANGE.setVisibility(View.INVISIBLE);
	}

	/**
	 * Holds its own copy of the purchase list, so changing the list passed in later does not
	 * affect the rows; use replaseAllItems to swap contents.
	 */
	public class AdapterShareCodes extends BaseAdapter {
		private List<AppCodesPurchased> mItems = new ArrayList<AppCodesPurchased>();
		private LayoutInflater mLayoutInflater;

		public AdapterShareCodes(Context context, List<AppCodesPurchased> items) {
			mItems.addAll(items);
			mLayoutInflater = LayoutInflater.from(context);		
		}
		
		/**
		 * The position is ignored; the call only redraws the list.
		 */
		public void changeSelectedPosition(int position){
			notifyDataSetChanged();
		}
		
		public void addItems(Collection<AppCodesPurchased> string) {
			if(mItems != null){
				mItems.addAll(string);
				notifyDataSetChanged(); 
			}
		}
		public void replaseAllItems(Collection<AppCodesPurchased> string) {
			if(mItems != null){
				// Clears and refills the same list, notifying after each step; items are added in
				// the collection's order.
				mItems.clear();
				notifyDataSetChanged(); 

				mItems.addAll(string);
				notifyDataSetChanged(); 
			}
		}

		public void addItem(AppCodesPurchased string) {
			if(mItems != null){
				mItems.add(string);
				notifyDataSetChanged(); 
			}
		}

		public void removeItem(AppCodesPurchased string) {
			if(mItems != null){
				mItems.remove(string);
				notifyDataSetChanged(); 
			}
		}
		
		public void clearItems() {
			if(mItems != null){
				mItems.clear();
				notifyDataSetChanged(); 
			}
		}

		@Override
		public int getCount() {
			return mItems == null?0:mItems.size();
		}

		@Override
		public AppCodesPurchased getItem(int position) {
			return mItems == null?null: mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, so ids change when items are added or removed.
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("milo", "getView " + getCount());
			
			// A new row is inflated on every call instead of reusing convertView, so each row's
			// sub-row container starts empty and sub-rows are never added twice.
			View view = mLayoutInflater.inflate(R.layout.row_code_tracking, null);
			ViewHolder holder = new ViewHolder(position, view);
			view.setTag(holder);
			
			return view;
		}

		/**
		 * Builds one purchase row in its constructor: it reads the purchase at the position, then
		 * adds shared and placeholder sub-rows.
		 */
		public class ViewHolder {
			private TextView tvRowCodeTrackingPurchaseDate;
			private LinearLayout llRowCodeTrackingCodes;
			private TextView tvRowCodeTrackingNumberLeft;
			
			@SuppressWarnings
              ("unused")
			int position;
			private AppCodesPurchased appCodesPurchased;
			List<AppCodesShared> appCodesSharedList;
			
			public ViewHolder(int position, View convertView) {
				this.position = position;
				appCodesPurchased = getItem(position);
				
				tvRowCodeTrackingPurchaseDate = (TextView) convertView.findViewById(R.id.tvRowCodeTrackingPurchaseDate);
				llRowCodeTrackingCodes = (LinearLayout) convertView.findViewById(R.id.llRowCodeTrackingCodes);
				tvRowCodeTrackingNumberLeft = (TextView) convertView.findViewById(R.id.tvRowCodeTrackingNumberLeft);
				
				setAdapterViews();
			}
			
	        private void setAdapterViews() {
	        	// Reads the shared codes of this purchase from the local database each time a row
	        	// is built.
	        	appCodesSharedList = dataManager.appCodesShared(appCodesPurchased.getPurchaseID());
	        	
				String purchaseDate = appCodesPurchased.getPurchaseDate();
				// keep only the date part of the timestamp
				if (null==purchaseDate || purchaseDate.equalsIgnoreCase("null"))
					purchaseDate = "";
				
				if (purchaseDate.length() > 10)
				    purchaseDate = purchaseDate.substring(0,10);
				
	        	tvRowCodeTrackingPurchaseDate.setText(purchaseDate);
	        	
	        	int countOfActiveCodes = 0;
	        	// For example, 10 purchased with 4 shared records of which 1 is deleted gives 3
	        	// shared sub-rows, 7 placeholders, and a shown count of 7.
	        	for (AppCodesShared appCodeShared:appCodesSharedList) {
	        		if (appCodeShared.getDeleted().intValue() == 1)
	        		    continue;//"deleted" or rather "unshared" code item

					countOfActiveCodes++;//this is how many shared codes in group

					/*
					 * unused codes have no row entries; they are shown as placeholders after the shared entries
					 */

	        		View child2  = mLayoutInflater.inflate(R.layout.row_2_code_tracking, null);
					TextView  tvRow2CodeTrackingCode        = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingCode);
					ImageView ivRow2CodeTrackingShare       = (ImageView) child2.findViewById(R.id.ivRow2CodeTrackingShare);
					TextView  tvRow2CodeTrackingSharedDate  = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingSharedDate);
					TextView  tvRow2CodeTrackingDateUsed    = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingDateUsed);
					TextView  tvRow2CodeTrackingSharedWith  = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingSharedWith);
					// A true tag marks this sub-row as currently shared; the click listener flips
					// it.
					child2.setTag(new Boolean(true));

					
					View.OnClickListener clickListenerUnshareCode = new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
							Boolean isShared = (Boolean) child2.getTag();
							// For a shared sub-row the tag is true and the icon carries the
							// record, so this yields false and the unshare branch runs.
							isShared = !isShared || ivRow2CodeTrackingShare.getTag() == null;
							child2.setTag(isShared);

							setViewsForWhenSharedOrUnshared(isShared, tvRow2CodeTrackingCode, tvRow2CodeTrackingSharedDate,
									ivRow2CodeTrackingShare, tvRow2CodeTrackingDateUsed, tvRow2CodeTrackingSharedWith, appCodesPurchased.getPurchaseID());
	        			}
					};
					
					// The record on the icon is what the unshare branch marks deleted.
					ivRow2CodeTrackingShare.setTag(appCodeShared);
					ivRow2CodeTrackingShare.setOnClickListener(clickListenerUnshareCode);
					tvRow2CodeTrackingCode.setText(getString(R.string.app_shared));
					ivRow2CodeTrackingShare.setVisibility(View.INVISIBLE);

	        		// The text of the shared-with field comes from DataManager for this record.
	        		tvRow2CodeTrackingSharedWith.setText(dataManager.sharedWith(appCodeShared));

	        		String dateShared = appCodeShared.getDateShared();
					if (null==dateShared || dateShared.equalsIgnoreCase("null"))
						dateShared = "";
	        		if (dateShared.length() > 10)
	        			dateShared = dateShared.substring(0,10);

            		String dateUsed = appCodeShared.getDateUsed();
					if (null==dateUsed || dateUsed.equalsIgnoreCase("null"))
						dateUsed = "";
	        		if (dateUsed.length() > 10)
	        			dateUsed = dateUsed.substring(0,10);
					tvRow2CodeTrackingDateUsed.setText(dateUsed);

					tvRow2CodeTrackingSharedDate.setText(dateShared);
					
					llRowCodeTrackingCodes.addView(child2);
	        	}
	        	
	        	// If the active count is more than the number purchased, this shows a negative
	        	// number and the loop below adds no placeholders.
	        	int numberLeft = appCodesPurchased.getNumPurchased() - countOfActiveCodes;
	        	tvRowCodeTrackingNumberLeft.setText(numberLeft + "");
				
	        	for (int i=0; i < numberLeft; i++) {
	        		
		        	View child2 = mLayoutInflater.inflate(R.layout.row_2_code_tracking, null);
		        	TextView  tvRow2CodeTrackingCode = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingCode);
					ImageView ivRow2CodeTrackingShare = (ImageView) child2.findViewById(R.id.ivRow2CodeTrackingShare);
					TextView  tvRow2CodeTrackingSharedDate = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingSharedDate);
					TextView  tvRow2CodeTrackingDateUsed = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingDateUsed);
					TextView  tvRow2CodeTrackingSharedWith = (TextView) child2.findViewById(R.id.tvRow2CodeTrackingSharedWith);
					// A false tag together with an untagged icon makes a tap open the share flow.
					child2.setTag(new Boolean(false));

					View.OnClickListener clickListenerShareCode = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Boolean isShared = (Boolean) child2.getTag();
							// The icon of a placeholder has no tag until codeSharedChangeRowViews
							// sets one, so every tap before that gives true and opens the share
							// flow again.
							isShared = !isShared || ivRow2CodeTrackingShare.getTag() == null;
							child2.setTag(isShared);

							setViewsForWhenSharedOrUnshared(isShared, tvRow2CodeTrackingCode, tvRow2CodeTrackingSharedDate,
								ivRow2CodeTrackingShare, tvRow2CodeTrackingDateUsed, tvRow2CodeTrackingSharedWith, appCodesPurchased.getPurchaseID());
						}
					};
					// Both the label and the icon of a placeholder start the share flow.
					tvRow2CodeTrackingCode.setOnClickListener(clickListenerShareCode);

					ivRow2CodeTrackingShare.setOnClickListener(clickListenerShareCode);
		        	
		        	llRowCodeTrackingCodes.addView(child2);
		        }

	        }
	        
	        public void refreshHolder(int position) {
	        	this.position = position;
	        	// Old sub-rows are removed first so rebuilding does not add them a second time.
	        	llRowCodeTrackingCodes.removeAllViews();
	        	setAdapterViews();
	        }
	        
	        private void setViewsForWhenSharedOrUnshared(boolean isShared, TextView tvRow2CodeTrackingCode, TextView tvRow2CodeTrackingSharedDate,
					ImageView ivRow2CodeTrackingShare, TextView tvRow2CodeTrackingDateUsed, TextView tvRow2CodeTrackingSharedWith, Integer purchasedID) {
				// True opens the share fragment; false unshares the record carried on the icon.
				if (isShared) {
					CCUsageStatsManager.setContext(getBaseContext());
					CCUsageStatsManager.logUsageActionForItem(CCUsageStatsManager.UsageStatAction.US_SendShareCodeAction, 0);
					fragmentShareToContact = new FragmentShareToContact();

                    Bundle args = new Bundle();
                    // The fragment gets the purchase id with item type shareCode and zero contact
                    // ids, so it starts with no contact chosen.
                    args.putString("shareText", "INSERT CODE HERE");
                    args.putString("emailSubject", "Try this out");
                    args.putString("itemId", purchasedID.toString());
                    args.putString("itemType", "shareCode");
                    args.putString("file", "");
                    args.putInt("localContactID", 0);
                    args.putInt("contactID", 0);

                    fragmentShareToContact.setArguments(args);


					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// The fragment is added over the list in flFragmentContainer; onBackPressed
					// removes it through the fragmentShareToContact field.
					transaction.add(R.id.flFragmentContainer, fragmentShareToContact, "ShareItemToContact").commit();

					// remember the row views so they can be updated once the code is shared
					tvRow2CodeTrackingCodeToCHANGE = tvRow2CodeTrackingCode;
					tvRow2CodeTrackingSharedDateToCHANGE = tvRow2CodeTrackingSharedDate;
					ivRow2CodeTrackingShareToCHANGE = ivRow2CodeTrackingShare;
					tvRow2CodeTrackingDateUsedToCHANGE = tvRow2CodeTrackingDateUsed;
					tvRow2CodeTrackingSharedWithToCHANGE = tvRow2CodeTrackingSharedWith;
				}
				else {	// object still exists in this current adapter, must set state of isDeleted Anyway...
					// The record is marked deleted and flagged in synced_status, then saved
					// locally, so the next build counts it as a free code again.
					AppCodesShared appCodeShared = (AppCodesShared) ivRow2CodeTrackingShare.getTag();
					appCodeShared.setDeleted(1);
					appCodeShared.setSynced_status(1);
					dataManager.updateAppCodesShared(appCodeShared);
					
					// Clearing the tag turns the sub-row back into a placeholder: its tag is now
					// false, so the next tap opens the share flow.
					ivRow2CodeTrackingShare.setTag(null);
					tvRow2CodeTrackingCode.setText(getString(R.string.app_share));
					tvRow2CodeTrackingSharedDate.setText("");
					ivRow2CodeTrackingShare.setImageResource(R.drawable.code_not_used);
					tvRow2CodeTrackingDateUsed.setText("");
					tvRow2CodeTrackingSharedWith.setText("");
				}
			}
		}
	}
}
