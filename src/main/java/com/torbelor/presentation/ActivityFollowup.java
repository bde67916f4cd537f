/*
 * Lists notes that are not yet complete and lets the user tap rows to toggle completion, saving
 * each toggle through DataManager at once. The list is loaded once when views are set up. On back,
 * notes marked complete are saved again and records are uploaded through NoteHandler on a
 * background task. The home activity is then restarted as the root of a fresh task, and this
 * activity finishes.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.Note;
import com.torbelor.model.NoteHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActivityFollowup extends BaseActivity {
	
	
	/**
	 * Holds its own list, but the Note objects are the same ones the query returned, so row
	 * toggles change both.
	 */
	AdapterFollowupList adapterFollowupList;
	
	
	private TextView tvFollowupClose;
	
	private ListView lvFollowupList;
	
	List<Note> notesThatAreNotComplete;
	
	DataManager dataManager;
	
	@Override
	public void onCreate(Bundle inState)
	{
		// Window features have to be requested before content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(inState);
		setContentView(R.layout.activity_followup);
		findViews();
		setViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CCUsageStatsManager.setContext(getBaseContext());
		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_FollowupPage);
		
	
	}
	
	@Override
	protected void onDestroy() {
		 super.onDestroy();  
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// The task receives the adapter's list, whose notes carry the toggles made on screen; it
		// starts before this activity finishes and runs independently of it.
		if(adapterFollowupList != null && adapterFollowupList.mItems != null) {
			UpdateNotesInBackground updateNotes = new UpdateNotesInBackground(adapterFollowupList.mItems);
			updateNotes.execute();
		}
		Intent intent = new Intent(this, CustomHomeActivity.class);
		// NEW_TASK with CLEAR_TASK clears the existing task, so home becomes its only activity and
		// back from there does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(intent);
		finish();
	}

	private void findViews() {
		tvFollowupClose = (TextView) findViewById(R.id.tvFollowupClose);
		
		lvFollowupList = (ListView) findViewById(R.id.lvFollowupList);
	}
	
	private void setViews() {
		dataManager = new DataManager(this);
		// Queried only here; notes completed elsewhere while this screen stays open are not
		// removed until it is recreated.
		notesThatAreNotComplete = dataManager.notesThatAreNotComplete();
		
		tvFollowupClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		
		adapterFollowupList = new AdapterFollowupList(this, notesThatAreNotComplete);
		lvFollowupList.setAdapter(adapterFollowupList);
	}
	
	public class AdapterFollowupList extends BaseAdapter
	{
		private LayoutInflater mLayoutInflater;
		/**
		 * Only assigned at this declaration, so the null checks below never take the null branch.
		 */
		private List<Note> mItems = new ArrayList<Note>();
		
		/**
		 * Puts an intial array of objects in the adapter.
		 */
		public AdapterFollowupList(Context context, List<Note> items)
		{
			// Copies references, not notes: later changes to this list do not affect the caller's
			// list, but changes to a Note do.
			mItems.addAll(items);
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Add a collection of objects to the adapter.
		 */
		public void addItems(Collection<Note> note)
		{
			if(mItems != null) {
				mItems.addAll(note);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Add a single object to the adapter
		 */
		public void addItem(Note note)
		{
			if(mItems != null) {
				mItems.add(note);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Remove a single object from the adapter
		 */
		public void removeItem(Note note)
		{
			if(mItems != null) {
				mItems.remove(note);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Clear all items from the adapter
		 */
		public void clearItems()
		{
			if(mItems != null) {
				mItems.clear();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Get the count of list items
		 */
		@Override
		public int getCount()
		{
			return mItems == null ? 0 : mItems.size();
		}
		
		/**
		 * Get the item at a given position
		 */
		@Override
		public Note getItem(int position)
		{
			return mItems == null ? null : mItems.get(position);
		}
		
		/**
		 * Get ID for a given item
		 */
		@Override
		public long getItemId(int position)
		{
			// The position doubles as the row id, so ids are not stable when items are added or
			// removed.
			return position;
		}
		
		/**
		 * Get the number of valid row layouts
		 */
		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
		
		/**
		 * Get the view type of an item at a given position
		 */
		@Override
		public int getItemViewType(int position)
		{
			return super.getItemViewType(position);
		}
		
		/**
		 * Get (and inflate if necessary) a usable view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated and gets a holder bound to this position; a recycled row keeps
			// its holder and is rebound to the new position.
			ViewHolder vh;
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.row_followup, null);
				vh = new ViewHolder(position, convertView);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
				vh.refreshHolder(position);
			}
			return convertView;
		}
		
		/**
		 * ViewHolder holds view references for internal use
		 */
		public class ViewHolder
		{
			private TextView tvRowFollowupName, tvRowFollowupNote, tvRowFollowupDate;
			private ImageView ivRowFollowupCheck;
			int position;
			View convertView;
			Note note;
			
			public ViewHolder(int position, View convertView)
			{
				this.position = position;
				this.convertView = convertView;
				
				findViews();
				setAdapterViews();
				
			}
			
			private void findViews()
			{
				tvRowFollowupName = (TextView)convertView.findViewById(R.id.tvRowFollowupName);
				tvRowFollowupNote = (TextView)convertView.findViewById(R.id.tvRowFollowupNote);
				tvRowFollowupDate = (TextView)convertView.findViewById(R.id.tvRowFollowupDate);
				ivRowFollowupCheck = (ImageView)convertView.findViewById(R.id.ivRowFollowupCheck);
				
			}
			
			private void setAdapterViews()
			{
				note = getItem(position);
				
				// The name is looked up only for a positive local contact id. Example: first
				// "Ann", last "Lee" gives "Ann Lee"; an empty first name gives "Lee". A missing
				// contact or blank result leaves the cell empty.
				String name = "";
				if(note.getLocalContactID().intValue() > 0) {
					Contacts contact = dataManager.getContactByLocalID(note.getLocalContactID());
					if(contact != null) {
						String tmpName;
						if(contact.getFirstName() != null && contact.getFirstName().length() > 0) {
							 tmpName = contact.getFirstName()+" "+contact.getLastName();
						} else {
							tmpName = contact.getLastName();
						}
						
						if(tmpName != null && tmpName.length() > 0) {
							name = tmpName;
						}
					} 
				} 
				
				tvRowFollowupName.setText(name);
				// Subject and note text are joined with no separator.
				tvRowFollowupNote.setText(note.getSubject()+note.getNote());
				tvRowFollowupDate.setText(note.getNextAction());
				
				if(note.getComplete().intValue() == 1){
					ivRowFollowupCheck.setImageResource(R.drawable.checked);
				}else{
					ivRowFollowupCheck.setImageResource(R.drawable.contacts_blank_check);
				}
						
				// The listener is replaced on every bind and reads the holder's current note, so
				// after recycling a tap acts on the note now shown.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Toggling sets complete to 1 or 0, marks synced_status 1 in both
						// directions, saves at once and swaps the icon to match.
						if(note.getComplete().intValue() != 1){
							
							ivRowFollowupCheck.setImageResource(R.drawable.checked);
							note.setComplete(1);
							note.setSynced_status(1);
							dataManager.updateNote(note);
						}else{
							ivRowFollowupCheck.setImageResource(R.drawable.contacts_blank_check);
							note.setComplete(0);
							note.setSynced_status(1);
							dataManager.updateNote(note);
						}
					}
				});
			}
			
			public void refreshHolder(int position)
			{
				this.position = position;
				
				setAdapterViews();
				
			}
			
		}
	}
	
	private class UpdateNotesInBackground extends AsyncTask<Void, Void, Void>
	{
		private List<Note> notes;
		
		public UpdateNotesInBackground(List<Note> notes) {
			this.notes = notes;
		}
		
		/**
		 * Runs off the main thread. Only notes currently complete are saved again; those toggled
		 * back to incomplete were already saved by the click handler.
		 */
		protected Void doInBackground(Void... args)
		{
			
				for(Note ntUp : notes) {
					if(ntUp.getComplete().intValue() == 1) {
						dataManager.updateNote(ntUp);
					}
				}
			
			// Upload runs after the local saves so it sees the latest completion states.
			NoteHandler noteHandler = new NoteHandler();
			noteHandler.uploadRecords(BaseApplication.getAppContext());
			
			return null;
		}
	}
	
	
	
}
