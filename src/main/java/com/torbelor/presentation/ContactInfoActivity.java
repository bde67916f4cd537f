/*
 * Loads the device's contacts in a background task each time the screen resumes, merges them with
 * contacts stored in the database, sorts them and shows them in a list. onResume starts
 * getContacts, which shows the shared progress dialog, runs getAllContacts and separateNames,
 * merges and sorts, then calls setListData and updateList on the UI thread to build the adapter
 * and fill the form. Tapping a row either copies its fields into the on-screen form or, when
 * mIsPhone is set, opens AddContactActivity. A search swaps in a filtered adapter.
 * show_searched_list and the static current_contact record which adapter and row the click, edit
 * and delete handlers act on.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.MyAccount;
import com.torbelor.utils.CommonAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ContactInfoActivity displays a list of all/selected contacts to the user
 */
public class ContactInfoActivity extends BaseActivity {
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Obtained lazily by getHelper and released in onDestroy; null means no helper is currently
	 * held.
	 */
	private DatabaseHelper dbHelper = null;
	private Handler handler;

	private ListView listView;
	/**
	 * listAdapter shows the full list; listAdapter2 is created by doSearch and shows only the
	 * search results.
	 */
	private ArrayAdapter<MyAccount> listAdapter, listAdapter2;


	/**
	 * theList holds the merged, sorted contacts and is replaced by the background task.
	 * theListForListView is a copy that backs listAdapter, so deleteContact can remove rows
	 * without touching theList.
	 */
	ArrayList<MyAccount> theList;
	ArrayList<MyAccount> theListForListView;
	ArrayList<MyAccount> searchList;
	/**
	 * Index of the selected row in whichever adapter is shown. It is static so the static
	 * ContactArrayAdapter can read it when choosing highlight colors.
	 */
	static int current_contact = 0;
	static ProgressDialog mDialog = null;
	SharedPreferences sp;
	boolean foundContacts = false;
	EditText edittext;
	/**
	 * True while listAdapter2 is on the list view; the item click, edit and delete code read it to
	 * choose which adapter to index.
	 */
	private boolean show_searched_list = false;
	
	
	/**
	 * Holds the row's TextView in the view's tag, so recycled rows skip findViewById.
	 */
	private static class ContactViewHolder {
		private TextView textView;

		public ContactViewHolder(TextView textView) {
			this.textView = textView;
		}

		public TextView getTextView() {
			return this.textView;
		}
	}

	private static class ContactArrayAdapter extends ArrayAdapter<MyAccount> {

		private LayoutInflater inflater;

		public ContactArrayAdapter(Context context, List<MyAccount> theList) {
			super(context, R.layout.simplerow2, R.id.rowTextView, theList);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MyAccount category = (MyAccount)getItem(position);
			final TextView textView;

			// A new row is inflated and tagged with a holder. A recycled row reuses its holder,
			// which assumes every convertView was produced by this adapter.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simplerow2, null);
				textView = (TextView)convertView.findViewById(R.id.rowTextView);
				convertView.setTag(new ContactViewHolder(textView));
			} else {
				final ContactViewHolder contactViewHolder = (ContactViewHolder)convertView.getTag();
				textView = contactViewHolder.getTextView();
			}

			// Every branch sets both background and text color, because a recycled row would
			// otherwise keep the highlight of the row it last showed. mIsPhone picks between the
			// two color sets.
			if ( current_contact == position ) {
				if ( mIsPhone ) {
					convertView.setBackgroundResource( R.color.contact_info_list_view_bg_phn_selected );
					textView.setTextColor( convertView.getResources().getColor( R.color.contact_info_list_view_text_phn_selected ));
				}
				else {
					convertView.setBackgroundResource( R.color.contact_info_list_view_bg_selected );
					textView.setTextColor( convertView.getResources().getColor( R.color.contact_info_list_view_text_selected ));
				}
			}
			else {
				if ( mIsPhone ) {
					convertView.setBackgroundResource( R.color.contact_info_list_view_bg_phn );
					textView.setTextColor( convertView.getResources().getColor( R.color.contact_info_list_view_text_phn ));
				}
				else {
					convertView.setBackgroundResource( R.color.contact_info_list_view_bg );
					textView.setTextColor( convertView.getResources().getColor( R.color.contact_info_list_view_text ));
				}
			}
				
			// A null last name shows only the first name, so first "Ana" with last null displays
			// "Ana" rather than "Ana null".
			if ( category.getLastName() != null )
				textView.setText(category.getFirstName() + " " + category.getLastName() );
			else
				textView.setText(category.getFirstName());

			return convertView;
		}

	}

	/**
	 * Dims the button while it is pressed (alpha 155 on down, 0 on up).
	 */
	private class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

		final ImageButton imageButton;

		public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
			this.imageButton = imageButton;
		}

		@Override
		public boolean onTouch(final View view, final MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires.
			return false;
		}
	}

	private DatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release happens only once, and the field is reset so a later getHelper call would
		// acquire the helper again.
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}
	
    @Override
    public void onBackPressed() {
        Intent intent;
        // The string resource use_custom_home, compared ignoring case against "true", chooses
        // which home activity to open before this one finishes.
        if(getString(R.string.use_custom_home).equalsIgnoreCase("true")) 
            intent = new Intent(this, CustomHomeActivity.class);
        else    	
            intent = new Intent(this, HomeActivity.class);

    	setIntent(intent);
        startActivityForResult(intent, 0);
    	finish();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// The static dialog is dismissed so it is not left showing while the activity is in the
		// background.
		if ( mDialog != null )
			mDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle inState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(inState);

		setContentView(R.layout.activity_contact_info);

		// getContacts captures this dialog when it is constructed, so it must exist before
		// onResume starts the task.
		mDialog = new ProgressDialog(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent myLocalIntent = this.getIntent();
		Bundle myBundle = myLocalIntent.getExtras();
		// Bundle.getInt returns 0 when the "current_contact" key is absent, so both branches
		// default to the first row.
		if ( myBundle != null )
			current_contact = myBundle.getInt( "current_contact");
		else
			current_contact = 0;
		
		Intent myintent;
		
		if(getString(R.string.use_custom_home).equalsIgnoreCase("true")) 
			myintent = new Intent(this, CustomHomeActivity.class);
		else    	
			myintent = new Intent(this, HomeActivity.class);

		// Replaces the launching intent with the home intent; the extras were already read above.
		setIntent(myintent);

		Log.d(LOG_TAG, "current_contact = " + current_contact);
		
		theList = new ArrayList<MyAccount>();

		Log.d(LOG_TAG, "init ListView");

		listView = (ListView)findViewById(R.id.contact_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				MyAccount category;
				
				if ( show_searched_list )
					category = listAdapter2.getItem( position );
				else
					category = listAdapter.getItem( position );
				
				// position indexes the adapter currently shown, which may be the filtered one.
				current_contact = position;
				listView.invalidate();
				listAdapter.notifyDataSetChanged();

				if ( !mIsPhone ) {
					copyItemsToForm(category);
				}
				else {
					Intent myintent = new Intent(item.getContext(), AddContactActivity.class);

					Bundle myData = new Bundle();
					
					// Phone-backed entries pass their phone_id. A null catId is set to -1 so the
					// putInt below has a number to unbox.
					if ( category.getPhoneId() != null ) {
						myData.putString("phone_id", category.getPhoneId());
						if ( category.getCatId() == null )
							category.setCatId(-1);
					}
					
					myData.putInt("contact_id", category.getCatId());
					myData.putInt("current_contact", current_contact);
					
					myintent.putExtras(myData);

					startActivity(myintent);
				}
			}
		});

		// The delete button may be absent from the layout. Its dialog cannot be cancelled by back,
		// so the user must choose yes or no.
		ImageButton btn2 = (ImageButton)findViewById(R.id.DeleteButton);
		if (btn2 != null) {
			btn2.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn2));
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// ask for confirmation before deleting the contact
					AlertDialog.Builder builder = new AlertDialog.Builder(ContactInfoActivity.this);
					builder.setTitle(R.string.contact_info_prompt_delete_contact_title);
					builder.setIcon(R.drawable.delete_btn)
							.setMessage(R.string.contact_info_prompt_delete_contact_description)
					.setCancelable(false)
					.setPositiveButton( R.string.contact_info_prompt_delete_contact_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteContact();
						}
					})
					.setNegativeButton( R.string.contact_info_prompt_delete_contact_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
		}

		ImageButton btn21 = (ImageButton)findViewById(R.id.AddContactButton);
		btn21.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn21));
		btn21.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent myintent = new Intent(view.getContext(), AddContactActivity.class);
				Bundle myData = new Bundle();
				
				// contact_id -1 asks AddContactActivity for a new contact; the list reloads in
				// onResume when this activity returns to the foreground.
				myData.putInt("contact_id", -1);
				
				myintent.putExtras(myData);

				startActivityForResult(myintent, 0);
			}
		});
		
		Button btn = (Button)findViewById(R.id.EditButton);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					MyAccount category;
					
					// Acts on the selected row of whichever adapter is on screen, following the
					// same phone_id and contact_id rules as the row click.
					if ( show_searched_list )
						category = listAdapter2.getItem( current_contact );
					else
						category = listAdapter.getItem( current_contact );
					
					category.getCatId();
					
					Intent myintent = new Intent(view.getContext(), AddContactActivity.class);

					Bundle myData = new Bundle();
					
					if ( category.getPhoneId() != null ) {
						myData.putString("phone_id", category.getPhoneId());
						if ( category.getCatId() == null )
							category.setCatId(-1);
					}
					
					myData.putInt("contact_id", category.getCatId());
					myData.putInt("current_contact", current_contact);
					
					myintent.putExtras(myData);

					startActivityForResult(myintent, 0);
				}
			});
		}
		
		edittext = (EditText)findViewById(R.id.searchtext);
		edittext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edittext.setText(null);
		edittext.requestFocus();
		// On the keyboard's search action, the keyboard is hidden and the lowercased text is
		// passed to doSearch, which expects a lowercase query.
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        Log.d("DO SEARCH", "actionId =  " + actionId);
				if( actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		            doSearch( edittext.getText().toString().toLowerCase() );
		            return true;
		        }
				return false;
			}
		});

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// CONTACTS_TRIED is written as true by setListData after each load.
		foundContacts = sp.getBoolean("CONTACTS_TRIED", false);

		Log.d(LOG_TAG, "foundContacts = " + foundContacts);


		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		wl.acquire();

		handler = new Handler();
	
		wl.release();

		Log.d(LOG_TAG, "done with onCreate");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A new task is started on every resume, so the list reloads after each return from
		// AddContactActivity.
		new getContacts().execute();
	}

	private class getContacts extends AsyncTask<String, String, Boolean> {
		/**
		 * Takes the shared static dialog; onPostExecute clears only this copy, not mDialog.
		 */
		private ProgressDialog dialog = mDialog;

		@Override
		protected void onPreExecute() {
			Log.d(LOG_TAG, "getContacts");

			dialog.setIcon(R.drawable.contact_icon);
			dialog.setTitle(R.string.contact_info_search_in_progress_title);
			dialog.setMessage(getResources().getString(R.string.contact_info_search_in_progress_description));
			dialog.setCancelable(false);

			dialog.show();
		}
		
		@Override
		public void onProgressUpdate(String... msg) {
			super.onProgressUpdate(msg);
			// Runs on the UI thread and replaces the dialog text with the stage name sent by
			// publishProgress.
			dialog.setMessage(msg[0]);
		}
		
		@Override
		protected Boolean doInBackground(final String... args) {
			Log.i("isaac", "doInBackgrouind");
			try {
				synchronized(theList) {
					// Steps in order: load phone contacts into theList, split their names, fetch
					// database contacts, combine both through CommonAPI.addPhoneContacts, then
					// sort by MyAccount's natural ordering.
					boolean result1 = getAllContacts();
					if ( result1 ) {
						Log.d(LOG_TAG, "calling separateNames");
						publishProgress(getResources().getString(R.string.contact_info_search_completed_separate_names));
						separateNames();
						publishProgress(getResources().getString(R.string.contact_info_search_completed_sorting_names));
						Log.d("gene", "adding databaseNames");
						ArrayList<MyAccount> databaseList = new ArrayList<MyAccount>(CommonAPI.getDatabaseContacts(ContactInfoActivity.this));
						theList = CommonAPI.addPhoneContacts(databaseList,theList); 
						Log.d(LOG_TAG, "sorting names");
						Collections.sort(theList);
					}
					else {
						Log.e(LOG_TAG, "failed to get contacts");
						Toast.makeText(ContactInfoActivity.this, "Unable to obtain contacts at this time. Please try again.", Toast.LENGTH_LONG).show();
					}
				}
				// Returns true even when getAllContacts failed; only an exception gives false.
				// onPostExecute ignores the result and always calls setListData.
				return true;

			} catch (Exception e) {
				Log.e("tag", "error",e);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if ( dialog != null ) {
				if ( dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			// Once dismissed, this task's dialog reference is dropped.
			dialog = null; 
			setListData();
		}

	}
	
	private void updateList() {
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// The copy lets deleteContact shrink the displayed list while theList keeps the loaded
		// data.
		theListForListView = new ArrayList<MyAccount>(theList);
		listAdapter = new ContactArrayAdapter(this,theListForListView);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.invalidateViews();
		// After a reload any search is dropped, and an index past the end is reset: with
		// current_contact 12 and 10 rows, selection goes to row 0.
		if ( show_searched_list || current_contact >= theListForListView.size() ) {
			show_searched_list = false;
			current_contact = 0;
		}
		// The form is filled with the selected contact only when something was loaded.
		if ( theList.size() > 0 ) {
			MyAccount category = listAdapter.getItem( current_contact );
			copyItemsToForm(category);
		}
	}

	private void deleteContact() {
		MyAccount category;
		if ( show_searched_list )
			category = listAdapter2.getItem( current_contact );
		else
			category = listAdapter.getItem( current_contact );
		
		// A null catId becomes -1 for the database lookup; a phone-only entry with no stored row
		// finds nothing and falls into the else branch.
		int cat_id = category.getCatId() == null ? -1 : category.getCatId();
		
		RuntimeExceptionDao<MyAccount, Integer> accountDao = getHelper().getMyAccountDao();
		
		MyAccount account = accountDao.queryForId(cat_id);
		if ( account != null ) {
			accountDao.delete(account);

			// Only the displayed copy loses the entry; theList keeps it until the next reload.
			theListForListView.remove( category );
			show_searched_list = false;
			current_contact = 0;

			listAdapter = new ContactArrayAdapter(this,theListForListView);
			listView.setAdapter(listAdapter);
			// Selection moves to the first row, or the form is blanked with an empty MyAccount
			// when no rows remain.
			category = theListForListView.size() > 0 ? listAdapter.getItem( 0 ) : new MyAccount();
			copyItemsToForm(category);
		}
		else {
			Log.e(LOG_TAG, "account is already deleted!?");
		}
	}


	/**
	 * Writes each entry of theList to the database under an id equal to its list index, updating
	 * an existing row or creating a new one.
	 */
	private void saveContacts() {
		RuntimeExceptionDao<MyAccount, Integer> accountDao = getHelper().getMyAccountDao();
		int length = theList.size();
		int i = 0;
		for ( i=0; i<length; i++ ) {
			// A failure on one row is logged and shown as a toast, and the loop continues with the
			// next index.
			try{
				boolean updateIt = true;
				MyAccount mycontacts = accountDao.queryForId(i);
				if (mycontacts == null) {
					updateIt = false;
					mycontacts = new MyAccount();
				}

				mycontacts.setCatId(i);
				mycontacts.setFirstName(theList.get(i).getFirstName());
				mycontacts.setLastName(theList.get(i).getLastName());
				mycontacts.setCompany(theList.get(i).getCompany());
				mycontacts.setMobile(theList.get(i).getMobile());
				mycontacts.setEmail(theList.get(i).getEmail());
				mycontacts.setWebUrl(theList.get(i).getWebUrl());
				mycontacts.setAddress(theList.get(i).getAddress());
				mycontacts.setNotes(theList.get(i).getNotes());

				// Update or create the contact in the database
				if (updateIt)
					accountDao.update(mycontacts);
				else
					accountDao.create(mycontacts);
			} catch (Exception e1) {
				Toast.makeText(this, "Unable to obtain contacts at this time. Please try again.", Toast.LENGTH_LONG).show();
				Log.e(LOG_TAG, "Something wrong with mycontacts");
				e1.printStackTrace();
			}
		}
	}

	private void copyItemsToForm(MyAccount category) {
		// Phone-backed entries are reloaded in full by phone id, since the list entry may hold
		// only names.
		if ( category.getPhoneId() != null )
			category = CommonAPI.getPhoneContactDetails(this, category.getPhoneId() );
		EditText et = (EditText)findViewById(R.id.firstname);
		// The form fields exist only in some layouts; without a firstname field nothing is filled.
		if ( et != null ) {
			et.setText(category.getFirstName());
			EditText et1 = (EditText)findViewById(R.id.lastname);
			et1.setText(category.getLastName());
			EditText et2 = (EditText)findViewById(R.id.company);
			et2.setText(category.getCompany());
			EditText et3 = (EditText)findViewById(R.id.field_mail);
			et3.setText(category.getEmail());
			EditText et4 = (EditText)findViewById(R.id.mobile);
			et4.setText(category.getMobile());
			EditText et5 = (EditText)findViewById(R.id.field_web);
			et5.setText(category.getWebUrl());
			EditText et6 = (EditText)findViewById(R.id.address);
			et6.setText(category.getAddress());
			EditText et7 = (EditText)findViewById(R.id.notes);
			et7.setText(category.getNotes());
		}
	}

	/**
	 * Case-insensitive substring match on first name, last name, company or email, tested in that
	 * order. The else-if chain adds each contact at most once: "ann" matches first name "Joanne"
	 * and stops there. An empty query matches every contact with any non-null field checked,
	 * because indexOf("") is 0.
	 */
	private void doSearch(String strOrig)	{
		int len = theList.size();
		searchList = new ArrayList<MyAccount>();
		int i;
		for ( i=0; i<len; i++ ) {
			if ( theList.get(i).getFirstName() != null && theList.get(i).getFirstName().toLowerCase().indexOf(strOrig) >= 0 )
				searchList.add(theList.get(i));
			else if ( theList.get(i).getLastName() != null && theList.get(i).getLastName().toLowerCase().indexOf(strOrig) >= 0 )
				searchList.add(theList.get(i));
			else if ( theList.get(i).getCompany() != null && theList.get(i).getCompany().toLowerCase().indexOf(strOrig) >= 0 )
				searchList.add(theList.get(i));
			else if ( theList.get(i).getEmail() != null && theList.get(i).getEmail().toLowerCase().indexOf(strOrig) >= 0 )
				searchList.add(theList.get(i));
		}

		// With matches, the filtered adapter is shown and selection moves to its first row. With
		// none, the full adapter returns and current_contact keeps its value.
		if ( searchList.size() > 0 ) {
			listAdapter2 = new ContactArrayAdapter(this,searchList);
			listView.setAdapter(listAdapter2);
			show_searched_list = true;
			current_contact = 0;
		}
		else {
			listView.setAdapter(listAdapter);
			show_searched_list = false;
		}
	}

	private void setListData() {
		Log.d(LOG_TAG, "setListData()");
		updateList();

		// commit writes synchronously, so the flag is stored before foundContacts is set.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("CONTACTS_TRIED", true);
		editor.commit();
		foundContacts = true;
		Log.d(LOG_TAG, "done, foundContacts set to true");
	}
	
	/**
	 * Looks up one contact by _ID and returns a MyAccount with catId set to that id and the
	 * display name as first name, or null when no row matches.
	 */
	@SuppressWarnings("deprecation")
	private MyAccount getName(int contactId)
	{
		String _id = ContactsContract.Contacts._ID;
		String display_name = ContactsContract.Contacts.DISPLAY_NAME;
		String photo_id = ContactsContract.Contacts.PHOTO_ID;
		String projection[] = new String[] {display_name, photo_id};
		Uri contact =
		android.provider.ContactsContract.Contacts.CONTENT_URI;
		String selection = _id + "=?";
		String args[] = new String[] {String.valueOf(contactId )};
		String order = null;
		Cursor people = managedQuery(contact, projection, selection, args, order);
		if (people.moveToFirst()) {
			int nameFieldColumnIndex = people.getColumnIndex(display_name);
			String name = people.getString(nameFieldColumnIndex);
			people.close();
			MyAccount temp = new MyAccount();
			temp.setCatId( contactId );
			temp.setFirstName( name );
			return temp;
		}
		people.close();
		return null;
	}

	// Loads the phone's contacts into theList
	private boolean getAllContacts() {
		// The map carries a Boolean under "result" and the contact list under "list". theList is
		// replaced only on success; otherwise it keeps its earlier contents.
		Map<String, Object> map = CommonAPI.getPhoneContacts( this, handler );
		Boolean result = (Boolean)map.get("result");
		if ( result ) {
			theList = (ArrayList)map.get("list");
		}
		return result;
	}

	/**
	 * Splits each first name at its last space: "Mary Ann Smith" becomes first "Mary Ann" and last
	 * "Smith". Names with no space are left as they are. Every first name must be non-null here.
	 */
	private void separateNames() {
		int length = theList.size();
		int i = 0;
		for( i = 0; i < length; i++ ) {
			String temp = theList.get(i).getFirstName(); 
			int j = temp.lastIndexOf(" ");
			String temp2 = "";
			if ( j >= 0 ) {
				temp2 = temp.substring( j+1 );
				temp = temp.substring(0, j );
				theList.get(i).setFirstName(temp);
				theList.get(i).setLastName(temp2);
			}
		}
	}
	
}
