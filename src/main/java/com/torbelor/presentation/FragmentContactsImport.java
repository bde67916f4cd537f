/*
 * Lets the user pick phone contacts and import them into the app's own contact store. Each resume
 * starts a background task that loads the phone's contacts and splits their names. It then passes
 * them with the database contacts through CommonAPI.addPhoneContacts, sorts the result and hands a
 * copy to the list adapter on the UI thread. Search narrows the displayed rows by name, company or
 * email. Row toggles add or remove contacts in the static addList, which the import button imports
 * one by one before triggering an upload and closing through the parent ActivityContacts.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.DataManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.MyAccount;
import com.torbelor.utils.CommonAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FragmentContactsImport extends BaseFragment {
	private TextView tvImportButton, tvClose, tvAddAll;
	private ListView contact_listview;
	/**
	 * theList holds every loaded contact and is what search scans; theListForListView is the
	 * adapter's backing list, and replaceItems edits it in place; searchList holds the latest
	 * search matches.
	 */
	ArrayList<MyAccount> theList, theListForListView, searchList;
	ProgressDialog mDialog = null;
	private ContactArrayAdapter listAdapter;
	private EditText searchtext;
	static int current_contact = 0;
	EditText edittext;
	public AlertDialog alertDialog;
	private Handler handler;
	private DatabaseHelper dbHelper;
	SharedPreferences sp;
	/**
	 * Static so the static ContactArrayAdapter can read and change the selection; setViews creates
	 * a new empty list.
	 */
	static ArrayList<MyAccount> addList;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		root = inflater.inflate(R.layout.fragment_contacts_import,container,false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Starts empty so the background task has a non-null object to lock and search works
		// before loading ends.
		theList = new ArrayList<MyAccount>();
		handler = new Handler();
		return root;
	}

	public void onResume() {
		super.onResume();
		// Keeps the screen on while contacts load; updateListAllowScreenToTurnOff clears the flag
		// once the list is shown.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A new load task runs on every resume, so the list is rebuilt each time the fragment
		// returns.
		new getContacts().execute();
		CCUsageStatsManager.setContext(getActivity().getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_DripContactImportPage);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// The load task captures mDialog when it is created, so a task started after this shows no
		// progress dialog unless setViews has made a new one.
		mDialog = null;
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper only if getHelper obtained one, keeping acquire and release paired.
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}

	@Override
	public void findViews() {
		contact_listview = (ListView)root.findViewById(R.id.contact_listview);
		tvImportButton = (TextView)root.findViewById(R.id.tvImportButton);
		searchtext = (EditText)root.findViewById(R.id.searchtext);
		tvAddAll = (TextView)root.findViewById(R.id.tvAddAll);
		
		// tvClose is looked up only on tablets; setViews and onClick check the same condition
		// before using it.
		if (CommonAPI.isTablet(getActivity())) {
			tvClose = (TextView)root.findViewById(R.id.tvClose);
		}
	}

	@Override
	public void initialize(Bundle savedInstanceState) {

	}

	@Override
	public void setViews() {
		if (isAdded()) {
			mDialog = new ProgressDialog(getActivity());
		}
		// Recreating the list clears any earlier selection.
		addList = new ArrayList<MyAccount>();
		if (CommonAPI.isTablet(getActivity())) {
			tvClose.setOnClickListener(this);
		}
		tvImportButton.setOnClickListener(this);
		tvAddAll.setOnClickListener(this);
		searchtext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchtext.setText(null);
		searchtext.requestFocus();
		
		searchtext.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
				boolean handled = false; 
				Log.d("DO SEARCH", "actionId =  " + actionId);
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm!=null&&searchtext.getWindowToken()!=null) {
						imm.hideSoftInputFromWindow(searchtext.getWindowToken(), 0);
					}
					// The query is lowercased because doSearch compares it against lowercased
					// fields.
					doSearch(searchtext.getText().toString().toLowerCase()); 
					handled = true; 
				} 
				return handled; 
			} 
		});
	}

	/**
	 * Gets the ORMLite helper lazily on first use; onDestroy releases it.
	 */
	private DatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return dbHelper;
	}

	@Override
	public void onClick(View v) {
		if (CommonAPI.isTablet(getActivity()) && v == tvClose) {
			((ActivityContacts) getActivity()).closeFragmenContactstImport();
		}
		if (v == tvImportButton) {
			DataManager dataManager = new DataManager(getActivity());
			Iterator<MyAccount> iterator = addList.iterator();
			while(iterator.hasNext()) {
				MyAccount c = iterator.next();
			
				// Contacts with a phone id are replaced by full details read from the phone before
				// import; the others are imported as they are.
				if (c.getPhoneId() != null) {
					c = CommonAPI.getPhoneContactDetails(getActivity(),
							c.getPhoneId());
				}
				dataManager.importContact(c, getActivity());
			}
			ActivityContacts parent = ((ActivityContacts)getActivity());
			ContactsHandler mContactsHandler = new ContactsHandler();
			// Uploads once, after every selected contact has been imported, passing the parent's
			// runnable.
			mContactsHandler.uploadRecords(getActivity(), parent.runnable);
			parent.refreshList();
			parent.closeFragmenContactstImport();
		}
		
		if(v == tvAddAll){
			Log.d("steve", "add all");
			// Copies the adapter's current rows, so after a search only the matching contacts are
			// imported. It then runs the import path by calling onClick with the import button.
			addList = new ArrayList<MyAccount>(theListForListView);
			onClick(tvImportButton);
		}
	}

	/**
	 * Builds "first last" with a space only when the first name is non-empty, then checks name,
	 * company and email in that order, so each contact is added at most once. For example, first
	 * "Ann" and last "Lee" give "Ann Lee", which the query "n l" matches. An empty query matches
	 * every contact.
	 */
	private void doSearch(String strOrig) {
		int len = theList.size();
		searchList = new ArrayList<MyAccount>();
		for(int i=0; i<len;i++){
			String name = "";
			if(theList.get(i).getFirstName() != null){
				name += theList.get(i).getFirstName();
			}
			if(name.length() > 0){
				name += " ";
			}
			if(theList.get(i).getLastName() != null){
				name += theList.get(i).getLastName();
			}
			if(name.toLowerCase().indexOf(strOrig)>=0){
				searchList.add(theList.get(i));
			}else if(theList.get(i).getCompany() != null && theList.get(i).getCompany().toLowerCase().indexOf(strOrig)>=0){
				searchList.add(theList.get(i));
			}else if(theList.get(i).getEmail() != null && theList.get(i).getEmail().toLowerCase().indexOf(strOrig)>=0){
				searchList.add(theList.get(i));
			}
		}
		
		// When nothing matches, the list currently shown is left unchanged.
		if(searchList.size() > 0){
			current_contact = 0;
			listAdapter.replaceItems(searchList);
		}

	}

	private void updateListAllowScreenToTurnOff() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The adapter gets a copy, so its in-place edits from search never shrink theList.
		theListForListView = new ArrayList<MyAccount>(theList);
		listAdapter = new ContactArrayAdapter(getActivity(), theListForListView);
		contact_listview.setAdapter(listAdapter);
	}

	
	/**
	 * CommonAPI returns a map with "result" and "list"; theList is replaced only when the result
	 * is true.
	 */
	private boolean getAllContacts() {
		
		Map<String, Object> map = CommonAPI.getPhoneContacts(getActivity(), handler);
		Boolean result = (Boolean) map.get("result");
		if (result) {
			theList = (ArrayList<MyAccount>) map.get("list");
		}
		return result;
	}


	//create an array adapter to hold contact items
	// and implement the listener for each contact item
	public static class ContactArrayAdapter extends ArrayAdapter<MyAccount> {

		/**
		 * Holds the same list reference given to super, so replaceItems changes what ArrayAdapter
		 * displays.
		 */
		private List<MyAccount> mItems;
		private LayoutInflater inflater;

		public ContactArrayAdapter(Context context, List<MyAccount> theList) {         
			super(context, R.layout.row_contact_import, R.id.rowTextView, theList);
			mItems = theList;
			inflater = LayoutInflater.from(context);

		}

		public void replaceItems(Collection<MyAccount> contacts) {
			if (mItems != null) {
				mItems.clear();
				notifyDataSetChanged();
				mItems.addAll(contacts);
				notifyDataSetChanged();
			}
		}

		@Override
		public MyAccount getItem(int position) {
			return (mItems == null) ? null : mItems.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final MyAccount contact = getItem(position);
			
			View view = inflater.inflate(R.layout.row_contact_import, null);

			TextView textView = (TextView) view.findViewById(R.id.contactName);
			ToggleButton selectContact = (ToggleButton) view.findViewById(R.id.selectContact);
			
			view.setBackgroundResource(R.color.contact_info_list_view_bg);
			textView.setTextColor(view.getResources().getColor(R.color.contact_info_list_view_text));
			DataManager dataManager = new DataManager(getContext());
			// Contacts already in the database get an invisible toggle, so they cannot be selected
			// again.
			boolean exist = dataManager.contactExist(contact, getContext());
			
			if(exist){
				selectContact.setVisibility(View.INVISIBLE);
			}else{
				selectContact.setVisibility(View.VISIBLE);
			}
			// The checked state is set before the listener is attached, so restoring it from
			// addList does not add or remove anything.
			selectContact.setChecked(addList.contains(contact));
			selectContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						addList.add(contact);
						for(MyAccount account : addList){
							Log.i("isaac", String.valueOf(account.getFirstName()));
						}
					}else{
						addList.remove(contact);
						for(MyAccount account : addList){
							Log.i("isaac", String.valueOf(account.getFirstName()));
						}
					}
					
				}
			});

			// With no last name, only the first name is shown.
			if (contact.getLastName() != null) {
				textView.setText(contact.getFirstName() + " " + contact.getLastName());
			} else {
				textView.setText(contact.getFirstName());
			}
			return view;
		}
	}
	
	/**
	 * Shows the progress dialog, then loads, splits, combines and sorts contacts in the
	 * background, then displays them on the UI thread.
	 */
	private class getContacts extends AsyncTask<String,String,Boolean>{  
		/**
		 * Captured when the task is constructed; later changes to mDialog do not affect this task.
		 */
		private ProgressDialog dialog = mDialog;
	    protected void onPreExecute(){
			// isAdded guards the getResources calls, which need an attached fragment.
			if(isAdded()&&dialog!=null) {
				dialog.setIcon(R.drawable.contact_icon);

				dialog.setTitle(getResources().getString(R.string.contact_info_search_in_progress_title));
				dialog.setMessage(getResources().getString( R.string.contact_info_search_in_progress_description));
				dialog.setCancelable(false);
				dialog.show();
			}
	    }
	    public void onProgressUpdate(String... msg){
	        super.onProgressUpdate(msg);

	    }
	    protected Boolean doInBackground(final String... args){
	    	Log.i("isaac", "doInBackgrouind");
	    	try {
	    		synchronized(theList) {
	    			if(getAllContacts()){
	    				Log.d("steve", "calling separateNames");
	    				
		    			// onProgressUpdate only calls super, so these messages do not change the
		    			// dialog text.
		    			publishProgress(getResources().getString(R.string.contact_info_search_completed_separate_names));
		    			separateNames();
		    			Log.d("gene", "adding databaseNames");
		    			
		    			ArrayList<MyAccount> databaseList = new ArrayList<MyAccount>(CommonAPI.getDatabaseContacts(getActivity()));
		    			// The combined list returned for the database and phone contacts replaces
		    			// theList.
		    			theList=CommonAPI.addPhoneContacts(databaseList, theList);
		    			Log.d("steve", "sorting names");
		    			
		    			publishProgress(getResources().getString(R.string.contact_info_search_completed_sorting_names));
		    			// Sorts using MyAccount's own natural ordering.
		    			Collections.sort(theList);
	    			}else{
	    				Log.e("steve", "failed to get contacts");
	    			}
				}	    			
	    		// Returns true even when loading failed; false comes only from an exception, and
	    		// onPostExecute ignores the value either way.
	    		return true;
	    		
	        } catch(Exception re){
	        	Log.e("tag","error", re);
	            return false;
	        }
	    }

	    @Override
	    protected void onPostExecute(Boolean result){
  			if (dialog != null && dialog.isShowing()) {
  				dialog.dismiss();
  			}
  			// The list is rebuilt only while the fragment is still attached to its activity.
  			if (isAdded()) {
  				updateListAllowScreenToTurnOff();
  			}
  	    	dialog = null;
	    }

		/**
		 * Splits each first name at its last space. For example, "Mary Ann Smith" becomes first
		 * "Mary Ann" and last "Smith", while "Cher" is left alone. It runs before database
		 * contacts are added, so only phone contacts are split.
		 */
		private void separateNames() {
			int length = theList.size();
			for(int index = 0; index < length; index++){
				String name = theList.get(index).getFirstName();
				if(name!=null) {
					int space = name.lastIndexOf(" ");
					if ( space >= 0 ){
						String last = name.substring(space + 1);
						String first = name.substring(0, space);
						theList.get(index).setFirstName(first);
						theList.get(index).setLastName(last);
					}
				}
			}
		}
		
	}
}
