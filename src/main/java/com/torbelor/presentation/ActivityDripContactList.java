/*
 * Lists every contact, lets the user tick rows, and starts a drip campaign for the ticked
 * contacts. onCreate loads the campaign named by the "campaignUniqueId" extra; when the id is -1,
 * campaignToSend stays null. The rows' toggles add contacts to and remove them from the static
 * contactsToSend list, and the send branch of onClick reads that list. Tapping a header re-sorts
 * the activity's contact list, copies it back into the adapter and flips that column's direction
 * flag. Sending checks the email account, asks for confirmation, starts the campaign for contacts
 * that have an email and reports the others.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.Campaigns;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.SendEmail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityDripContactList extends BaseActivity implements View.OnClickListener {

	//Views
	private TextView 	tvDripContactListCampaignTitle;
	private TextView 	tvDripContactListSetUpEmail;
	private TextView 	tvDripContactListSendCampaign;
	private TextView 	tvDripContactListName;
	private TextView 	tvDripContactListRank;
	private TextView 	tvDripContactListPriority;
	private TextView 	tvDripContactListType;
	private TextView 	tvDripContactListCompletion;
	private ListView 	lvDrip;
	private List<Contacts> contacts;
	/**
	 * Direction flags: each tells whether the next tap on that header sorts descending. A tap on
	 * one column resets the other three to false, so a column chosen after another starts
	 * ascending.
	 */
	private boolean nameDesc;
	private boolean rankDesc;
	private boolean priorityDesc;
	private boolean typeDesc;
	/**
	 * Static, so the selection is shared by all instances; setViews replaces it with an empty list
	 * each time this screen is created.
	 */
	private static ArrayList<Contacts> contactsToSend;
	private String campaignTitle = "";
	private Campaigns campaignToSend;
	private DataManager dataManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//Super Creation
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drip_contact_list);
		// getExtras() must not return null, so this screen has to be started with an extras
		// bundle; a missing id gives the -1 default.
		int campaignUniqueId = getIntent().getExtras().getInt("campaignUniqueId", -1);
		
		//Instantiate Data Manager
		dataManager = new DataManager(ActivityDripContactList.this);
		
		if(campaignUniqueId != -1)
		{
			//Get the selected campaign
			campaignToSend = dataManager.campaign(campaignUniqueId);
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		findViews();
		setViews();
		

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	 	CCUsageStatsManager.setContext(getBaseContext());
	 	CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_DripContactListPage);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void onPause()
	{
		super.onPause();
		CommonAPI.killAlertDialog();
	}
	
	/**
	 * Find the views from the Layout XML
	 */
	private void findViews() {
	
		//Top
		tvDripContactListCampaignTitle 	= (TextView) findViewById(R.id.tvDripContactListCampaignTitle);
		tvDripContactListSetUpEmail 	= (TextView) findViewById(R.id.tvDripContactListSetUpEmail);
		tvDripContactListSendCampaign 	= (TextView) findViewById(R.id.tvDripContactListSendCampaign);
		
		//Header
		tvDripContactListName 			= (TextView) findViewById(R.id.tvDripContactListName);
		tvDripContactListRank 			= (TextView) findViewById(R.id.tvDripContactListRank);
		tvDripContactListPriority 		= (TextView) findViewById(R.id.tvDripContactListPriority);
		tvDripContactListType 			= (TextView) findViewById(R.id.tvDripContactListType);
		tvDripContactListCompletion 	= (TextView) findViewById(R.id.tvDripContactListCompletion);
		
		//Contacts List
		lvDrip 							= (ListView) findViewById(R.id.lvDrip);
		
		
	}

	/**
	 * Set Listeners and Adjustments
	 */
	private void setViews() {
		
		hideHelpButton();
		
		//Instantiate Arrays
		
		contactsToSend = new ArrayList<Contacts>();
		
		//Set Text
		if(campaignToSend != null)
		{
			tvDripContactListCampaignTitle.setText(campaignToSend.getCampaignName());
			campaignTitle = campaignToSend.getCampaignName();
		}
		
		//Set Listeners
		tvDripContactListSetUpEmail.setOnClickListener(this);
		tvDripContactListSendCampaign.setOnClickListener(this);
		tvDripContactListName.setOnClickListener(this);
		tvDripContactListRank.setOnClickListener(this);
		tvDripContactListPriority.setOnClickListener(this);
		tvDripContactListType.setOnClickListener(this);
		tvDripContactListCompletion.setOnClickListener(this);
		
		//Set List/Adapter
		contacts = dataManager.allContacts();
		// The adapter copies this list into its own, so sorting contacts later changes nothing on
		// screen until the adapter is cleared and refilled.
		lvDrip.setAdapter(new AdapterDripContactList(this, contacts));
		
		//Set booleans
		nameDesc = true;
		// Only nameDesc starts true, so the first tap on Name sorts descending and the first tap
		// on any other column sorts ascending.
		rankDesc = false;
		priorityDesc = false;
		typeDesc = false;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		if(v == tvDripContactListSetUpEmail)
		{
			//Go to setup
			Intent intent = new Intent(ActivityDripContactList.this, ActivityDripEmailSetup.class);
			startActivity(intent);
		}else if(v == tvDripContactListSendCampaign){

			//Checks for email account information
			SendEmail send = new SendEmail(ActivityDripContactList.this);
			
			// The whole send flow runs only when the email account check passes; otherwise this
			// tap does nothing more here.
			if(send.emailAccountSetup(true))
			{
				// Runs from the success dialogs. CLEAR_TOP returns to an ActivityContactManager
				// already in the task and closes the screens above it; the "finish" extra goes
				// along with the intent.
				Runnable goToContactManager = new Runnable() {
					public void run()
					{
						Intent intent = new Intent(ActivityDripContactList.this, ActivityContactManager.class);
						intent.putExtra("finish", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
						startActivity(intent);
					}
				};
				
				// Passed to the confirmation dialog at the end of this branch, so nothing is sent
				// until that dialog runs it.
				Runnable runnable = new Runnable() {
					public void run()
					{
						DataManager dataManager = new DataManager(ActivityDripContactList.this);
						int emailSentCounter = 0;
						int noEmailCounter = 0;
						String noEmails = "";
						String name = "";
						
						for(Contacts c : contactsToSend)
						{
							// A contact with a non-empty email gets the campaign; the others are
							// collected into a comma-separated list of names. Example: "Ann Lee"
							// and first name "Bo" with no last name give "Ann Lee, Bo " (with a
							// trailing space).
							if(c.getEmail().length()>0)
							{
								// campaignToSend must be non-null here, so a screen opened without
								// a valid campaign id cannot send to any contact that has an
								// email.
								dataManager.setupDripCampaign(c, campaignToSend.getUniqueID(), null, null, ActivityDripContactList.this);
								emailSentCounter++;
							}else{
								name = "";
								//build name
								if(c.getFirstName().length()>0)
									name = c.getFirstName() + " ";
								if(c.getLastName().length()>0)
									name = name + c.getLastName();
								if(noEmails.length()>0)
									noEmails = noEmails + ", ";
								
								//Add to list
								noEmails = noEmails + name;
								noEmailCounter++;
							}
						}
						
						//Show Results
						if(emailSentCounter > 0 && noEmails.length()>0)
						{
							CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripContactList.this, "Campaign Sent", 
									"Your Campaign Has Been Started for " + emailSentCounter + " Contacts." +
									" Please watch for notifications on future sends for your contacts." +
									" The following contacts did not have an email address set so no campaign" +
									" was started for them: " + noEmails, "", "Ok", goToContactManager);
						}else if (emailSentCounter > 0)
						{
							CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripContactList.this, "Campaign Sent", 
									"Your Campaign Has Been Started for " + emailSentCounter + " Contacts." +
									" Please watch for notifications on future sends for your contacts.", "", "Ok", goToContactManager);
						}else{
							// With an empty selection, noEmails stays "" and only this first
							// sentence is shown.
							String messageToShow = "Please select contacts that have an email address setup to send the campaign to.";
							
							if(noEmails.length()>0)
								messageToShow = messageToShow + " The following contacts had no email address setup: " + noEmails;
							
							CommonAPI.makeAndShowAlertDialogWithRunnable(ActivityDripContactList.this, "Error", 
									messageToShow, "Ok", "", null);
						}
					}
				};
				
				//Show Confirm
				CommonAPI.makeAndShowAlertDialogWithRunnable
				(this, campaignTitle, 
						"Please confirm you are sending this Drip Campaign To the Selected Recipients", "Cancel", "Confirm", runnable);
			}
			
		}else if(v == tvDripContactListCompletion){
			//Completion column is not sortable
		}else if(v == tvDripContactListName){
			//sort based off of the lastName
			
			Collections.sort(contacts, new Comparator<Contacts>() {
			    // When nameDesc is true the operands are swapped, which gives descending order.
			    // The sort uses last name and falls back to first name when the last names match
			    // ignoring case. Example: Adams and Smith sort as Smith, Adams when descending.
			    public int compare(Contacts obj1, Contacts obj2) {
			    	
			    	if(nameDesc)
			    	{
			    		if(obj2.getLastName().equalsIgnoreCase(obj1.getLastName()))
			    			return obj2.getFirstName().toLowerCase().compareTo(obj1.getFirstName().toLowerCase());
			    		else
			    			return obj2.getLastName().toLowerCase().compareTo(obj1.getLastName().toLowerCase());
			    	}else{
			    		if(obj1.getLastName().equalsIgnoreCase(obj2.getLastName()))
			    			return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
			    		else
			    			return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
			    	}
			        
			    }
			});
			// The cast holds because setViews installed this adapter. clearItems followed by
			// addItems rebuilds the adapter's copy in the new order, and each call notifies the
			// list.
			AdapterDripContactList adapter = (AdapterDripContactList) lvDrip.getAdapter();
			adapter.clearItems();
			adapter.addItems(contacts);
			
			// The flag is flipped after the sort, so the next tap on Name reverses this order.
			nameDesc = !nameDesc;
			rankDesc = false;
			priorityDesc = false;
			typeDesc = false;
		}else if(v == tvDripContactListRank){
			//sort based off of the rank
			Collections.sort(contacts, new Comparator<Contacts>() {
			    // Equal ranks (ignoring case) fall back to last name and then first name, always
			    // ascending; rankDesc only affects contacts whose ranks differ. Ranks compare as
			    // lowercase strings, so "10" sorts before "2".
			    public int compare(Contacts obj1, Contacts obj2) {
			    	
			    	//Handle equivalent rank
			    	if(obj1.getRank().equalsIgnoreCase(obj2.getRank()))
			    	{
			    		//rare case but sort by last name
			    		if(obj1.getLastName().equalsIgnoreCase(obj2.getLastName()))
			    		{
			    			return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
			    		}
			    		else
			    			return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
			    	}
			    	else{
			    		if(rankDesc)
				    		return obj2.getRank().toLowerCase().compareTo(obj1.getRank().toLowerCase());
				    	else
				    		return obj1.getRank().toLowerCase().compareTo(obj2.getRank().toLowerCase());
			    	}
			    }
			});
			
			AdapterDripContactList adapter = (AdapterDripContactList) lvDrip.getAdapter();
			adapter.clearItems();
			adapter.addItems(contacts);
			
			nameDesc = false;
			rankDesc = !rankDesc;
			priorityDesc = false;
			typeDesc = false;

		}else if(v == tvDripContactListType){
			//sort based off of the type
			Collections.sort(contacts, new Comparator<Contacts>() {
			    // Follows the same pattern as rank. Type decides the order and typeDesc sets the
			    // direction, and contacts of the same type are ordered ascending by last name,
			    // then first name.
			    public int compare(Contacts obj1, Contacts obj2) {
			    	
			    	//Handle equivalent type
			    	if(obj1.getType().equalsIgnoreCase(obj2.getType()))
			    	{
			    		//rare case but sort by last name
			    		if(obj1.getLastName().equalsIgnoreCase(obj2.getLastName()))
			    		{
			    			return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
			    		}
			    		else
			    			return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
			    	}
			    	else{
			    		if(typeDesc)
				    		return obj2.getType().toLowerCase().compareTo(obj1.getType().toLowerCase());
				    	else
				    		return obj1.getType().toLowerCase().compareTo(obj2.getType().toLowerCase());
			    	}
			    }
			});
			
			AdapterDripContactList adapter = (AdapterDripContactList) lvDrip.getAdapter();
			adapter.clearItems();
			adapter.addItems(contacts);
			
			nameDesc = false;
			rankDesc = false;
			priorityDesc = false;
			typeDesc = !typeDesc;
			

		}else if(v == tvDripContactListPriority){
			//sort based off of the priority
			Collections.sort(contacts, new Comparator<Contacts>() {
			    // Priorities compare as lowercase strings, so ascending order puts "h" before "l"
			    // before "m". Equal priorities fall back to ascending name order.
			    public int compare(Contacts obj1, Contacts obj2) {
			    	
			    	//Handle equivalent priority
			    	if(obj1.getPriority().equalsIgnoreCase(obj2.getPriority()))
			    	{
			    		//rare case but sort by last name
			    		if(obj1.getLastName().equalsIgnoreCase(obj2.getLastName()))
			    		{
			    			return obj1.getFirstName().toLowerCase().compareTo(obj2.getFirstName().toLowerCase());
			    		}
			    		else
			    			return obj1.getLastName().toLowerCase().compareTo(obj2.getLastName().toLowerCase());
			    	}
			    	else{
			    		if(priorityDesc)
				    		return obj2.getPriority().toLowerCase().compareTo(obj1.getPriority().toLowerCase());
				    	else
				    		return obj1.getPriority().toLowerCase().compareTo(obj2.getPriority().toLowerCase());
			    	}
			    }
			});
			
			AdapterDripContactList adapter = (AdapterDripContactList) lvDrip.getAdapter();
			adapter.clearItems();
			adapter.addItems(contacts);
			
			nameDesc = false;
			rankDesc = false;
			priorityDesc = !priorityDesc;
			typeDesc = false;

		}
		
	}
	
	/**
	 * Keeps its own list of contacts for the ListView and uses each row's position as its item id.
	 */
	public class AdapterDripContactList extends BaseAdapter
	{
		private List<Contacts> mItems = new ArrayList<Contacts>();
        private LayoutInflater mLayoutInflater;

		public AdapterDripContactList(
			Context	context,
			List<Contacts> 		items )
		{
			// Copies the given items, so the adapter never shares the activity's list object.
			mItems.addAll(items);
			mLayoutInflater = LayoutInflater.from(context);
		}
				
        public void addItems(Collection<Contacts> contact) {
            if (mItems != null) {
                mItems.addAll(contact);
                notifyDataSetChanged();
            }
        }

        public void addItem(Contacts contact) {
            if (mItems != null) {
                mItems.add(contact);
                notifyDataSetChanged();
            }
        }

        public void removeItem(Contacts contact) {
            if (mItems != null) {
                mItems.remove(contact);
                notifyDataSetChanged();
            }
        }

        public void clearItems() {
            if (mItems != null) {
                mItems.clear();
                notifyDataSetChanged();
            }
        }

        @Override
		public int getCount()
		{
			return  mItems == null ? 0 : mItems.size(); 
			
		}

        @Override
        public Contacts getItem(int position) {
        	return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        /**
         * BaseAdapter returns 0 here, which fits the single view type reported above.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
        
        
        
        /**
         * A new row gets a ViewHolder that fills in its views when it is built. A recycled row
         * reuses its stored holder and is refilled for the new position.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
           if(null == row)
    	   {
    		   
               row = mLayoutInflater.inflate(R.layout.row_drip_contact_list, null);
               ViewHolder holder = new ViewHolder(position,row);
                  
               row.setTag(holder);

               
    	   }
    	   else
    	   {
    		   ViewHolder holder = (ViewHolder)row.getTag();
    		   
    		   holder.refreshHolder(position);
    	   }

           return row;
        }

        /**
         * Custom View Holder
         */
        public class ViewHolder 
        {
        	/**
        	 * An index into the adapter's current list. It is reread on every refresh, so after a
        	 * re-sort a row shows whichever contact now sits at that position.
        	 */
        	int position;
        	View convertView;

        	private ToggleButton  	tbRowDripContactListSelectRow;
    		private TextView 		tvRowDripContactListName;
    		private TextView 		tvRowDripContactListRank;
    		private TextView 		tvRowDripContactListPriority;
    		private TextView 		tvRowDripContactListType;
    		private ImageView 		ivRowDripContactListOne;
    		private ImageView 		ivRowDripContactListTwo;
    		private ImageView 		ivRowDripContactListThree;
    		private ImageView 		ivRowDripContactListFour;
    		private ImageView 		ivRowDripContactListFive;

            public ViewHolder(int position, View view)
            {
            	
            	this.position = position;
            	convertView = view;
                findViews();
                setAdapterViews();
             
            }

            private void findViews() {
        
        		
        		tbRowDripContactListSelectRow 	= (ToggleButton) convertView.findViewById(R.id.tbRowDripContactListSelectRow);
        		tvRowDripContactListName 		= (TextView) convertView.findViewById(R.id.tvRowDripContactListName);
        		tvRowDripContactListRank 		= (TextView) convertView.findViewById(R.id.tvRowDripContactListRank);
        		tvRowDripContactListPriority 	= (TextView) convertView.findViewById(R.id.tvRowDripContactListPriority);
        		tvRowDripContactListType 		= (TextView) convertView.findViewById(R.id.tvRowDripContactListType);
        		ivRowDripContactListOne 		= (ImageView) convertView.findViewById(R.id.ivRowDripContactListOne);
        		ivRowDripContactListTwo 		= (ImageView) convertView.findViewById(R.id.ivRowDripContactListTwo);
        		ivRowDripContactListThree 		= (ImageView) convertView.findViewById(R.id.ivRowDripContactListThree);
        		ivRowDripContactListFour 		= (ImageView) convertView.findViewById(R.id.ivRowDripContactListFour);
        		ivRowDripContactListFive 		= (ImageView) convertView.findViewById(R.id.ivRowDripContactListFive);
        		
        		
            }
            
            private void setAdapterViews()
            {
           			final Contacts contact = getItem(position);
	            	// The name is built null-safely. Example: first "Ann" with an empty last name
	            	// gives "Ann"; an empty first name with last "Lee" gives "Lee", with no
	            	// leading space.
	            	String contactName = "";
	            	
	            	//build name
            		if(contact.getFirstName() != null)
            			if(contact.getFirstName().length()>0)
            				contactName = contact.getFirstName();
            		if(contact.getLastName() != null)
            			if(contact.getLastName().length()>0)
            			{
            				if(contactName.length()>0)
            					contactName = contactName + " ";
            				contactName = contactName + contact.getLastName();
            			}

            		tvRowDripContactListName.setText(contactName);
	            	
	            	//Set other info
            		tvRowDripContactListRank.setText(contact.getRank());
            		tvRowDripContactListPriority.setText(contact.getPriority());
            		tvRowDripContactListType.setText(contact.getType());
            		
            		//Set completion flags
            		setStepCompleteImage(ivRowDripContactListOne, "");
            		setStepCompleteImage(ivRowDripContactListTwo, "");
            		setStepCompleteImage(ivRowDripContactListThree, "");
            		setStepCompleteImage(ivRowDripContactListFour, "");
            		setStepCompleteImage(ivRowDripContactListFive, "");
            		if(contact.getStep1Complete() != 0)
            		{
            			setStepCompleteImage(ivRowDripContactListOne, contact.getPriority());
            		}

            		if(contact.getStep2Complete() != 0)
            		{
            			setStepCompleteImage(ivRowDripContactListTwo, contact.getPriority());
            		}

            		if(contact.getStep3Complete() != 0)
            		{
            			setStepCompleteImage(ivRowDripContactListThree, contact.getPriority());
            			
            		}

            		if(contact.getStep4Complete() != 0)
            		{
            			setStepCompleteImage(ivRowDripContactListFour, contact.getPriority());
            			
            		}

            		if(contact.getStep5Complete() != 0)
            		{
            			setStepCompleteImage(ivRowDripContactListFive, contact.getPriority());
            			
            		}
            		
            		// The old listener is removed before setChecked. Otherwise, restoring a
            		// recycled row's state would fire it and add or remove the row's previous
            		// contact.
            		tbRowDripContactListSelectRow.setOnCheckedChangeListener(null);
            		// The toggle mirrors whether this contact is in the shared selection list.
            		tbRowDripContactListSelectRow.setChecked(contactsToSend.contains(contact));
            		tbRowDripContactListSelectRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							if(isChecked)
							{
								// The listener closes over this row's contact, so checking or
								// unchecking changes the selection only for that contact.
								contactsToSend.add(contact);
								for(Contacts c : contactsToSend)
									Log.i("dripselect", c.getFirstName());
							}else{
								contactsToSend.remove(contact);
								for(Contacts c : contactsToSend)
									Log.i("dripselect", c.getFirstName());
							}
							
						}
					});
            	
            }
            
            /**
             * 
             * @param position
             */
            public void refreshHolder(int position)
            {
                this.position = position;
                
                setAdapterViews();

            }
            
            
            /**
             * Picks the tablet or phone drawable set and maps priority "l", "m" and "h", ignoring
             * case, to the blue, green and pink checks. Any other value, including the "" used for
             * resets, gives the blank check. The priority must be non-null because
             * equalsIgnoreCase is called on it.
             */
            private void setStepCompleteImage(ImageView iv, String priority)
            {
            	boolean isTablet = CommonAPI.isTablet(ActivityDripContactList.this); //returns true or false
    			
    			if(isTablet){
            		
            		if(priority.equalsIgnoreCase("l"))
            			iv.setImageResource(R.drawable.contacts_blue_check);
            		else if(priority.equalsIgnoreCase("m"))
            			iv.setImageResource(R.drawable.contacts_green_check);
            		else if(priority.equalsIgnoreCase("h"))
            			iv.setImageResource(R.drawable.contacts_pink_check);
            		else
            			iv.setImageResource(R.drawable.contacts_blank_check);
    			}else{
    				
    				if(priority.equalsIgnoreCase("l"))
            			iv.setImageResource(R.drawable.contacts_blue_check_phone);
            		else if(priority.equalsIgnoreCase("m"))
            			iv.setImageResource(R.drawable.contacts_green_check_phone);
            		else if(priority.equalsIgnoreCase("h"))
            			iv.setImageResource(R.drawable.contacts_pink_check_phone);
            		else
            			iv.setImageResource(R.drawable.contacts_blank_check_phone);
    			}
            }

        }//ViewHolder
        
        
	}//AdapterDripContactList

	
}
