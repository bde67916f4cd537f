/*
 * Lets the user browse drip email campaigns in three levels (contact type, campaign group,
 * campaign) and start the chosen campaign for one contact, or pass it on to pick several contacts.
 * onCreate reads an optional contact id from the intent extras, then findViews binds the widgets
 * and setViews installs the adapters and click listeners. On tablets the three lists sit side by
 * side: a click on one level reloads the next level from DataManager and clicks its first row in
 * code, cascading down to a preview of the campaign's first email. On phones each click hides one
 * list and shows the next, and onBackPressed walks back up. The two inner adapters hold their own
 * rows and a selected position used for tablet highlighting.
 */
package com.torbelor.presentation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.CampaignEmails;
import com.torbelor.model.CampaignGroups;
import com.torbelor.model.Campaigns;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.utils.CommonAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActivityDripCampaigns extends BaseActivity implements OnClickListener {

	private TextView tvDripCampaignsSetupEmail;
	private TextView tvDripCampaignsSelectCampaign;
	private TextView tvDripContactListSetUpEmail;
	private ListView lvDripCampaignsType;
	private ListView lvDripCampaignsCategory;
	private ListView lvDripCampaignsCampaign;
	
	ArrayAdapter<String> adapterDripCampaignsType;
	AdapterDripCampaignsCategory adapterDripCampaignsCategory;
	AdapterDripCampaignsCampaign adapterDripCampaignsCampaign;
	
	private RelativeLayout rlDripCampaignsPreview;
	private TextView tvDripCampaignsName;
	private EditText etDripCampaignsSubject;
	private WebView wvDripCampaignsEmailBox;
	
	SharedPreferences sp;
	
	/**
	 * Index of the highlighted type row on tablets; setViews sets it to 0, the tablet type click
	 * updates it, and the type adapter's getView compares each row against it.
	 */
	int selectedTypePosition;
	/**
	 * Type string from the last type click; both the group lookup and the campaign lookup take it,
	 * so a category click relies on a type click having set it first.
	 */
	String currentType;
	List<CampaignGroups> campaignGroupsList;
	List<Campaigns> campaignsList;
	/**
	 * Campaign from the last campaign row click; it stays null until then, and the select button
	 * does nothing while it is null.
	 */
	Campaigns currentCampaign;
	
	DataManager dataManager;
	
	/**
	 * Created in onCreate and dismissed and set to null in onPause; onResume does not create it
	 * again.
	 */
	static ProgressDialog mDialog = null;
	
	private int localContactID;			// only set when a contact was passed in; -1 otherwise
	
	/**
	 * Shown while a single-contact campaign setup runs; the success or failure runnable dismisses
	 * it before showing its alert.
	 */
	private ProgressDialog pd;	
	
	/**
	 * Set in setViews; decides which listener set is installed and whether list rows get a
	 * highlight background.
	 */
	private boolean isTablet;
	
	private final String LOG_TAG = getClass().getSimpleName();
      
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        

        this.setContentView(R.layout.activity_drip_campaigns);
        
        String localContactID_String = null;                
        
        try
        {
        	// getExtras() returns null when the intent carries no extras, so the resulting
        	// exception is caught here and the string stays null, which leads to -1 below.
        	localContactID_String = this.getIntent().getExtras().getString("localContactID");
        }
        catch(Exception ex)
        {
        	 ex.printStackTrace();
        }
        
        if (localContactID_String != null)
        {
        	// The string must hold a plain integer; parseInt throws NumberFormatException on
        	// anything else and that is not caught here.
        	localContactID = Integer.parseInt(localContactID_String);
        }
        else
        {
        	localContactID = -1;
        }
                
        Log.d("drip_debug", "localContactID = " + localContactID);
        
        mDialog = new ProgressDialog(this);        
                
        // Keep the keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // findViews must run before setViews, because the listeners and adapters set up there use
        // the view fields it fills.
        findViews();
        setViews();        
        
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The stats manager gets its context before the page view is logged.
		CCUsageStatsManager.setContext(getBaseContext());	
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_DripCampaignsPage);
    	
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// The dialog is also set to null, so a later pause finds nothing to dismiss.
    	if (mDialog != null)
	    	mDialog.dismiss();
	    mDialog = null;
	    
	    CommonAPI.killAlertDialog();
    }
    
    @Override
    public void onBackPressed() {
    	// On phones back steps up one level at a time: preview, then campaign list, then category
    	// list, then type list, and only then leaves the screen. On tablets all lists are visible,
    	// so back leaves at once.
    	if(!isTablet){
	        if(rlDripCampaignsPreview.getVisibility() == View.VISIBLE){
	        	rlDripCampaignsPreview.setVisibility(View.INVISIBLE);
	        }else if(lvDripCampaignsCampaign.getVisibility() == View.VISIBLE){
	        	lvDripCampaignsCampaign.setVisibility(View.INVISIBLE);
	        	lvDripCampaignsCategory.setVisibility(View.VISIBLE);
	        	// The setup email link is hidden here because the phone category click shows it
	        	// together with the campaign list.
	        	tvDripCampaignsSetupEmail.setVisibility(View.INVISIBLE);
	        }else if(lvDripCampaignsCategory.getVisibility() == View.VISIBLE){
	        	lvDripCampaignsCategory.setVisibility(View.INVISIBLE);
	        	lvDripCampaignsType.setVisibility(View.VISIBLE);
	        }else{
	        	super.onBackPressed();
	        }
    	}else
    		super.onBackPressed();
    }

	/**
	 * Binds every widget field from the layout set in onCreate; a missing id would leave that
	 * field null.
	 */
	private void findViews() {
		lvDripCampaignsType=(ListView)findViewById(R.id.lvDripCampaignsType);
		lvDripCampaignsCategory=(ListView)findViewById(R.id.lvDripCampaignsCategory);
		lvDripCampaignsCampaign=(ListView)findViewById(R.id.lvDripCampaignsCampaign);
		
		tvDripCampaignsName=(TextView)findViewById(R.id.tvDripCampaignsName);
		tvDripCampaignsSetupEmail=(TextView)findViewById(R.id.tvDripCampaignsSetupEmail);
		tvDripCampaignsSelectCampaign=(TextView)findViewById(R.id.tvDripCampaignsSelectCampaign);
		
		etDripCampaignsSubject=(EditText)findViewById(R.id.etDripCampaignsSubject);
		wvDripCampaignsEmailBox=(WebView)findViewById(R.id.wvDripCampaignsEmailBox);
		
		rlDripCampaignsPreview=(RelativeLayout)findViewById(R.id.rlDripCampaignsPreview);
	}
	
	/**
	 * Creates the DataManager, reads the device class and wires all buttons, adapters and list
	 * listeners; the tablet and phone branches below install different listeners on the same three
	 * lists.
	 */
	private void setViews() {
		this.hideHelpButton();
		// Starting at 0 makes the first type row highlighted on tablets before any click.
		selectedTypePosition = 0;
		dataManager = new DataManager(ActivityDripCampaigns.this);
        
        isTablet = CommonAPI.isTablet(this);
        
		tvDripCampaignsSetupEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    /**
			     * Start Drip Email Setup
			     */
				Intent intent = new Intent(ActivityDripCampaigns.this, ActivityDripEmailSetup.class);
				ActivityDripCampaigns.this.startActivity(intent);
				
			}
		});

		// Starts the selected campaign for the contact passed in, or opens the contact list screen
		// when no contact was passed.
		tvDripCampaignsSelectCampaign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentCampaign != null)
				{				
					// A positive id means a single contact was passed in; -1 (no extra) or 0 takes
					// the multi-contact path below.
					if (localContactID > 0)
					{
						// Run by the success and failure alerts alike, so the screen closes once
						// the user confirms either result.
						Runnable finishRunnable = new Runnable()
								{

									@Override
									public void run() 
									{

										finish();
									}
									
								};
						
						Runnable successRunnable = new Runnable()
								{
	
									@Override
									public void run() 
									{
										pd.dismiss();
										CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripCampaigns.this, "Success", "Your Campaign Has Been Started. Please watch for notifications on future sends for your contacts.", "", "Ok", finishRunnable);
										
									}
									
								};
								
						Runnable failedRunnable = new Runnable()
								{
	
									@Override
									public void run() 
									{
										pd.dismiss();
										CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripCampaigns.this, "Error", "Error setting up campaign.  Please check your email settings", "", "Ok", finishRunnable);
										
									}
									
								};					
						
						// Indeterminate and cancelable
						pd = ProgressDialog.show(ActivityDripCampaigns.this, "Working..", "Setting up Campaign", true, true);
						
						// This local DataManager shadows the field. The progress dialog shown just
						// above stays up until setupDripCampaign runs one of the two runnables,
						// each of which dismisses it.
						DataManager dataManager = new DataManager(ActivityDripCampaigns.this);
						
						Contacts contact = dataManager.getContactByLocalID(localContactID);
						
						// The campaign is identified by its unique id; the activity is passed
						// along with the two result runnables.
						dataManager.setupDripCampaign(
								contact,
								currentCampaign.getUniqueID(),					
								successRunnable,
								failedRunnable,
								ActivityDripCampaigns.this);
					}
					else
					{
						// attach to multiple contacts..
						Intent intent = new Intent(ActivityDripCampaigns.this, ActivityDripContactList.class);
						// The chosen campaign id travels to the contact list screen under the key
						// campaignUniqueId.
						intent.putExtra("campaignUniqueId", currentCampaign.getUniqueID());
						ActivityDripCampaigns.this.startActivity(intent);
					}
				}
				
			}
		});
		
        // The type list depends on the app_name string resource, compared ignoring case: "bsg"
        // gives two rows, "1vizn" gives three, and any other name leaves the array empty, so the
        // type list shows no rows.
        String[] types = {};
        if(getString(R.string.app_name).equalsIgnoreCase("bsg")){
        	types = new String[]{"Prospect", "Customer"};
        }else if(getString(R.string.app_name).equalsIgnoreCase("1vizn")){
        	types = new String[]{"Prospect", "Customer", "Distributor"};
        }
   
        // Built on the platform one-line list row; getView is overridden only to paint the tablet
        // highlight.
        this.adapterDripCampaignsType = new ArrayAdapter<String>(
  		      this,
  		      android.R.layout.simple_list_item_1,
  		      android.R.id.text1,
  		      types
  		      )
  		      {
              	  @Override
              	  public View getView(int position, View convertView, ViewGroup parent) {
              		  TextView tv = (TextView)super.getView(position, convertView, parent);
              		  	// Both branches set a background because row views are recycled; without
              		  	// the transparent branch a reused view would keep the yellow of an earlier
              		  	// row.
              		  	if (isTablet) {
	              		  	if (position == ActivityDripCampaigns.this.selectedTypePosition)
	              		  		tv.setBackgroundResource(R.color.app_yellow);
	              		  	else
	              		  		tv.setBackgroundResource(R.color.transparent);
              		  	}              		  	
              		 return tv;
              	  };
  		      };

        lvDripCampaignsType.setAdapter(this.adapterDripCampaignsType);             
        
        // Tablet flow: all three lists stay visible and each selection drives the next list
        // automatically.
        if (isTablet) {
        lvDripCampaignsType.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position is stored before notifyDataSetChanged runs at the end, so the
				// redraw highlights the new row.
				ActivityDripCampaigns.this.selectedTypePosition = position;				
				currentType=(String) lvDripCampaignsType.getItemAtPosition(position);
				campaignGroupsList = dataManager.campaignGroups(currentType);
				if(campaignGroupsList != null && !campaignGroupsList.isEmpty()){			        		
					adapterDripCampaignsCategory = new AdapterDripCampaignsCategory(ActivityDripCampaigns.this, campaignGroupsList);
					lvDripCampaignsCategory.setAdapter(adapterDripCampaignsCategory);
			        if(lvDripCampaignsCategory.getAdapter() != null && !lvDripCampaignsCategory.getAdapter().isEmpty()){
			        	// Clicking row 0 in code runs the category listener below, which in turn
			        	// clicks the first campaign, so one type tap fills all three columns and
			        	// the preview. getView(0, null, null) builds a fresh row view only for
			        	// this call, and getItemId(0) is 0 because the adapter returns positions
			        	// as ids.
			        	lvDripCampaignsCategory.performItemClick(lvDripCampaignsCategory.getAdapter().getView(0, null, null), 0,  lvDripCampaignsCategory.getAdapter().getItemId(0));
			        }
				}else{
					// With no groups for this type, both lower lists are emptied and the preview
					// cleared, so rows from the previous type do not stay on screen.
					if (lvDripCampaignsCategory.getAdapter() != null)
						((AdapterDripCampaignsCategory) lvDripCampaignsCategory.getAdapter()).clearItems();
					if (lvDripCampaignsCampaign.getAdapter() != null)
						((AdapterDripCampaignsCampaign) lvDripCampaignsCampaign.getAdapter()).clearItems();
					clearFieldsWhenNoCampaignToSelect();
				}
				
				adapterDripCampaignsType.notifyDataSetChanged();
			}
        });
        
        lvDripCampaignsCategory.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		((AdapterDripCampaignsCategory) lvDripCampaignsCategory.getAdapter()).changeSelectedPosition(position);
				
				CampaignGroups currentCategory = (CampaignGroups) lvDripCampaignsCategory.getItemAtPosition(position);
				
				// Campaigns are looked up by the group's unique id together with the type chosen
				// earlier.
				campaignsList = dataManager.campaigns(currentCategory.getUniqueID(), currentType);
				if(campaignsList != null && !campaignsList.isEmpty()){
					// Campaign names are cut to one line with a trailing ellipsis so long names
					// fit the narrow column.
					adapterDripCampaignsCampaign = new AdapterDripCampaignsCampaign(ActivityDripCampaigns.this, campaignsList) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							TextView tv = (TextView)super.getView(position, convertView, parent);
							tv.setMaxLines(1);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							return tv;
						}
					};
					lvDripCampaignsCampaign.setAdapter(adapterDripCampaignsCampaign);
			        if(lvDripCampaignsCampaign.getAdapter() != null && !lvDripCampaignsCampaign.getAdapter().isEmpty()){
			        	// As with categories, clicking the first campaign in code fills the
			        	// preview right away.
			        	lvDripCampaignsCampaign.performItemClick(lvDripCampaignsCampaign.getAdapter().getView(0, null, null), 0,  lvDripCampaignsCampaign.getAdapter().getItemId(0));
			        }
				}else{
					if (lvDripCampaignsCampaign.getAdapter() != null)
						((AdapterDripCampaignsCampaign) lvDripCampaignsCampaign.getAdapter()).clearItems();
					clearFieldsWhenNoCampaignToSelect();
				}
        	}
        });
        
        lvDripCampaignsCampaign.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		((AdapterDripCampaignsCampaign) lvDripCampaignsCampaign.getAdapter()).changeSelectedPosition(position);
				
        		currentCampaign = (Campaigns) lvDripCampaignsCampaign.getItemAtPosition(position);
				
				// getItemAtPosition returns the adapter's getItem, which can give null, so both
				// cases are handled.
				if (currentCampaign != null) {
					setFieldsWhenCampaignIsSelected(currentCampaign.getCampaignName(), currentCampaign.getUniqueID());
				} else {
					clearFieldsWhenNoCampaignToSelect();
				}
				
				adapterDripCampaignsCampaign.notifyDataSetChanged();
        	}
        });
        }else{
        	// Phone flow: no automatic clicks and no highlight; each click swaps which single list
        	// is visible.
        	lvDripCampaignsType.setOnItemClickListener(new OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				currentType=(String) lvDripCampaignsType.getItemAtPosition(position);
    				campaignGroupsList = dataManager.campaignGroups(currentType);
    				// The group list goes straight into the adapter, whose constructor copies its
    				// elements into the adapter's own list.
    				adapterDripCampaignsCategory = new AdapterDripCampaignsCategory(ActivityDripCampaigns.this, campaignGroupsList);
    				lvDripCampaignsCategory.setAdapter(adapterDripCampaignsCategory);
    				lvDripCampaignsCategory.setVisibility(View.VISIBLE);
    				lvDripCampaignsType.setVisibility(View.INVISIBLE);
    			}
            });
            
            lvDripCampaignsCategory.setOnItemClickListener(new OnItemClickListener() {
            	@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		CampaignGroups currentCategory = (CampaignGroups) lvDripCampaignsCategory.getItemAtPosition(position);
    				
    				campaignsList = dataManager.campaigns(currentCategory.getUniqueID(), currentType);
    				adapterDripCampaignsCampaign = new AdapterDripCampaignsCampaign(ActivityDripCampaigns.this, campaignsList) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							TextView tv = (TextView)super.getView(position, convertView, parent);
							tv.setMaxLines(1);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							return tv;
						}
					};
    				lvDripCampaignsCampaign.setAdapter(adapterDripCampaignsCampaign);
    				lvDripCampaignsCampaign.setVisibility(View.VISIBLE);
            		lvDripCampaignsCategory.setVisibility(View.INVISIBLE);
            		// On phones the setup email link shows only together with the campaign list;
            		// back hides it again.
            		tvDripCampaignsSetupEmail.setVisibility(View.VISIBLE);
            	}
            });
            
            lvDripCampaignsCampaign.setOnItemClickListener(new OnItemClickListener() {
            	@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {        	
    				currentCampaign = (Campaigns) lvDripCampaignsCampaign.getItemAtPosition(position);
    				setFieldsWhenCampaignIsSelected(currentCampaign.getCampaignName(), currentCampaign.getUniqueID());
    				// The preview overlays the lists on phones; the first back press hides it.
    				rlDripCampaignsPreview.setVisibility(View.VISIBLE);
            	}
            });
        }        
	}
	
	/**
	 * On Click Callback function
	 */
	@Override
	public void onClick(View view) {
		if(view == tvDripContactListSetUpEmail){
			Intent intent = new Intent(this, ActivityDripEmailSetup.class);
			this.startActivity(intent);
		}
	}

	/**
	 * The web view is blanked first so an earlier body does not linger. Below API 18 this uses
	 * clearView; newer versions load about:blank instead. Only the first email of the campaign is
	 * shown: its title as the subject hint and its body as HTML.
	 */
	private void setFieldsWhenCampaignIsSelected(String campaignName, Integer campaignID) {
		if(Build.VERSION.SDK_INT < 18){
			wvDripCampaignsEmailBox.clearView();
		}else{
			wvDripCampaignsEmailBox.loadUrl("about:blank");
		}
		tvDripCampaignsName.setText(campaignName);
		List<CampaignEmails> campaignEmailsList = dataManager.campaignEmails(campaignID);
		if(campaignEmailsList != null && !campaignEmailsList.isEmpty()){
			CampaignEmails campaignEmail = campaignEmailsList.get(0);
			etDripCampaignsSubject.setHint(campaignEmail.getTitle());
			// The body is loaded as UTF-8 text/html with an empty base URL and history URL.
			wvDripCampaignsEmailBox.loadDataWithBaseURL("", campaignEmail.getBody(), "text/html", "UTF-8", "");
		}
	}
	
	/**
	 * Blanks the name, subject hint and web view when the current selection leaves no campaign to
	 * show, using the same API 18 split as above.
	 */
	private void clearFieldsWhenNoCampaignToSelect() {
		tvDripCampaignsName.setText("");
		etDripCampaignsSubject.setHint("");
		if(Build.VERSION.SDK_INT < 18){
			wvDripCampaignsEmailBox.clearView();
		}else{
			wvDripCampaignsEmailBox.loadUrl("about:blank");
		}
	}
    
	/**
	 * Adapters
	 */
	
	public class AdapterDripCampaignsCategory extends BaseAdapter {
		/**
		 * Rows of the category list; the constructor copies the given elements into this list, so
		 * changes made later to the caller's list do not reach the adapter.
		 */
		private List<CampaignGroups> mItems = new ArrayList<CampaignGroups>();
		private LayoutInflater mLayoutInflater;
		/**
		 * Starts at 0, which matches the first row that the tablet type click selects in code.
		 */
		private int selectedCategoryPosition;
		
		public AdapterDripCampaignsCategory(Context context, List<CampaignGroups> items) {
			mItems.addAll(items);
			this.mLayoutInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Notifies so the visible rows redraw with the highlight on the new position.
		 */
		public void changeSelectedPosition(int newPosition) {
			selectedCategoryPosition = newPosition;
			notifyDataSetChanged();
		}
		
		public void addItems(Collection<CampaignGroups> campaignGroup) {
			if (mItems != null) {
				mItems.addAll(campaignGroup);
				notifyDataSetChanged();
			}
		}

		public void addItem(CampaignGroups campaignGroup) {
			if (mItems != null) {
				mItems.add(campaignGroup);
				notifyDataSetChanged();
			}
		}

		public void removeItem(CampaignGroups campaignGroup) {
			if (mItems != null) {
				mItems.remove(campaignGroup);
				notifyDataSetChanged();
			}
		}

		/**
		 * Used on tablets when a type has no groups, emptying the category column.
		 */
		public void clearItems() {
			if (mItems != null) {
				mItems.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return (mItems == null) ? 0 : mItems.size();
		}

		@Override
		public CampaignGroups getItem(int position) {
			return (mItems == null) ? null : mItems.get(position);
		}

		/**
		 * Ids equal positions, so the id passed to performItemClick for the first row is 0.
		 */
		@Override
		public long getItemId(int position) {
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

		/**
		 * A new row is inflated from the platform one-line layout and gets a holder through its
		 * tag; a recycled row reuses that holder and only rebinds the text for the new position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
				// The holder stores itself as the view's tag in its constructor, so the new
				// instance need not be kept here.
				AdapterDripCampaignsCategory.this.new ViewHolder(position, convertView);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder(position);
			}
			
			if (isTablet) {
				if (position == selectedCategoryPosition)
					convertView.setBackgroundResource(R.color.app_yellow);
				else
					convertView.setBackgroundResource(R.color.transparent);
			}

			return convertView;
		}

		/**
		 * Caches the row's text view and the position it shows, so recycled rows skip the
		 * findViewById lookup.
		 */
		public class ViewHolder {
			int position;
			View convertView;
			TextView text1;

			public ViewHolder(int position, View convertView) {
				this.position = position;
				this.convertView = convertView;
				text1 = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(this);
				setAdapterViews();
			}

			private void setAdapterViews() {
				// Reads mItems by the stored position, so the position must be below the list size
				// at bind time.
				text1.setText(mItems.get(position).getGroupName());
			}

			public void refreshHolder(int position) {
				this.position = position;
				setAdapterViews();
			}
		}
	}
	
	public class AdapterDripCampaignsCampaign extends BaseAdapter {
		/**
		 * Rows of the campaign list, copied from the given list in the constructor; rows show
		 * campaign names instead of group names.
		 */
		private List<Campaigns> mItems = new ArrayList<Campaigns>();
		private LayoutInflater mLayoutInflater;
		/**
		 * Starts at 0, matching the first campaign that the tablet category click selects in code.
		 */
		private int selectedCampaignPosition;
		
		public AdapterDripCampaignsCampaign(Context context, List<Campaigns> items) {
			mItems.addAll(items);
			this.mLayoutInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Notifies so the visible rows redraw with the highlight on the newly clicked campaign.
		 */
		public void changeSelectedPosition(int newPosition) {
			selectedCampaignPosition = newPosition;
			notifyDataSetChanged();
		}

		public void addItems(Collection<Campaigns> campaign) {
			if (mItems != null) {
				mItems.addAll(campaign);
				notifyDataSetChanged();
			}
		}

		public void addItem(Campaigns campaign) {
			if (mItems != null) {
				mItems.add(campaign);
				notifyDataSetChanged();
			}
		}

		public void removeItem(Campaigns campaign) {
			if (mItems != null) {
				mItems.remove(campaign);
				notifyDataSetChanged();
			}
		}

		/**
		 * Used on tablets when a type or group has no campaigns, emptying the campaign column.
		 */
		public void clearItems() {
			if (mItems != null) {
				mItems.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return (mItems == null) ? 0 : mItems.size();
		}

		@Override
		public Campaigns getItem(int position) {
			return (mItems == null) ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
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

		/**
		 * Same recycling scheme as the category adapter; on tablets the selected campaign row gets
		 * the yellow background and every other row is reset to transparent.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);

				AdapterDripCampaignsCampaign.this.new ViewHolder(position, convertView);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder(position);
			}
			
			if (isTablet) {
				if (position == selectedCampaignPosition)
					convertView.setBackgroundResource(R.color.app_yellow);
				else
					convertView.setBackgroundResource(R.color.transparent);
			}

			return convertView;
		}

		/**
		 * Caches the campaign row's text view and the position it currently shows.
		 */
		public class ViewHolder {
			int position;
			View convertView;
			TextView text;

			public ViewHolder(int position, View convertView) {
				this.position = position;
				this.convertView = convertView;
				text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(this);
				setAdapterViews();
			}

			private void setAdapterViews() {
				// The campaign's name is the row text; the tablet adapters created in setViews
				// then cut it to one line.
				text.setText(mItems.get(position).getCampaignName());
			}

			public void refreshHolder(int position) {
				this.position = position;
				setAdapterViews();
			}
		}
	}
	
}
