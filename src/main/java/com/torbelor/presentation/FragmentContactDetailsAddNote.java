/*
 * Fragment form for adding or editing a contact note with a subject, a body and a next action date
 * chosen in a date dialog. findViews binds the fields and click handlers, and setViews fills them
 * from the parent ActivityContactDetails' currentNote, so findViews has to run first. Saving
 * either updates that current note or builds a new one whose ID comes from a counter in the
 * default shared preferences. The note is then written through the note DAO and uploaded through
 * NoteHandler, the fragment is removed and the parent's list is refreshed.
 */
package com.torbelor.presentation;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.Note;
import com.torbelor.model.NoteHandler;
import com.torbelor.utils.InstallationIdentifier;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * Handle the following
 * 	Display the following fields
 *  1. Note
 *  2. Note Subject
 *  3. Next action date 
 *  
 *  Actions
 *  1. Save Note
 *  2. Close
 */
public class FragmentContactDetailsAddNote extends BaseFragment {

	private EditText etContactDetailNoteActionDate;
	private EditText etContactDetailNote;
	private EditText etContactDetailNoteSubject;
	private TextView tvContactsNoteClose;
	private TextView tvContactsNoteSave;
	/**
	 * Public contact IDs that are copied onto each newly created note at save time.
	 */
	public int contactID;
	public int localContactID;
	/**
	 * Obtained lazily by getHelper and released in onDestroy.
	 */
	private DatabaseHelper dbHelper;
	
	@Override
	public void initialize(Bundle b) {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.fragment_contact_details_addnote,
				container, false);
		// Adjust-pan mode shifts the window instead of resizing it when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		return root;
	}
	
	
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }
    
	@Override
	public void findViews() {

		etContactDetailNoteActionDate = (EditText) root.findViewById(R.id.etContactDetailNoteActionDate);
		etContactDetailNote = (EditText) root.findViewById(R.id.etContactDetailNote);
		etContactDetailNoteSubject = (EditText) root.findViewById(R.id.etContactDetailNoteSubject);
		
		tvContactsNoteClose = (TextView) root.findViewById(R.id.tvContactsNoteClose);
		tvContactsNoteSave = (TextView) root.findViewById(R.id.tvContactsNoteSave);

		DatePickerDialog.OnDateSetListener newActionDate = new DatePickerDialog.OnDateSetListener() {
		   public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			   Log.d("rowan", "year: " + year);
			   
			    // The picker's month is zero-based, so one is added; month 11, day 3 is written as
			    // "12/3/" followed by the year, in month/day/year order.
			    etContactDetailNoteActionDate.setText( String.valueOf(monthOfYear+1) + "/"+ String.valueOf(dayOfMonth) + "/" + String.valueOf(year)) ;
		    }
		};
				
		// Without focus the field cannot be typed into, so the date changes only through the
		// picker opened on click.
		etContactDetailNoteActionDate.setFocusable(false);

		etContactDetailNoteActionDate.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker opens on the current date from the device calendar.
				Calendar _calendar = Calendar.getInstance();
				DatePickerDialog dialogg = new DatePickerDialog(
					getActivity(), newActionDate, //final OnDateSetListener callback
					_calendar.get(Calendar.YEAR), //int year
					_calendar.get(Calendar.MONTH), //int monthOfYear
					_calendar.get(Calendar.DAY_OF_MONTH) //int dayOfMonth
				);
				
				dialogg.show();
			}
		});	
		
		tvContactsNoteClose.setOnClickListener(this);
		tvContactsNoteSave.setOnClickListener(this);
	}
	
	@Override
	public void setViews() {

		ActivityContactDetails parent = (ActivityContactDetails)getActivity(); 
		Note currentNote = parent.currentNote;
		
		// With no current note the fields stay empty, which is the add case.
		if(currentNote != null){
			
			etContactDetailNote.setText(currentNote.getNote());
			etContactDetailNoteSubject.setText(currentNote.getSubject());
			etContactDetailNoteActionDate.setText(currentNote.getNextAction());
			
		}
		
		
		etContactDetailNoteSubject.requestFocus();
	}
	
    private DatabaseHelper getHelper()
    {
        if (dbHelper == null)
        {
            dbHelper =
            		OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return dbHelper;
    }


	@Override
	public void onClick(View v) {
		
		// One handler serves both text buttons, which are told apart by reference.
		if(v==tvContactsNoteClose){
			
			getActivity().onBackPressed();
		
		}else if(v==tvContactsNoteSave){
			
			getActivity().onBackPressed();
		
			ActivityContactDetails parent = (ActivityContactDetails)getActivity();
			Note currentNote = parent.currentNote;
			Note note;
			
			// An existing note keeps its ID and metadata; only its three text fields are
			// overwritten below.
			if(currentNote != null){
				
				note = currentNote;
				
			}else{
			
				note = new Note ();
				
				int noteID;

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The counter defaults to -1, and any value of 0 or less starts at 1; otherwise
				// the last ID is incremented, e.g. a stored 7 gives 8, which is saved back below.
				noteID = sharedPref.getInt("noteID", -1);
				
				if(noteID <= 0) noteID = 1;
				else noteID++;
					
				note.setNoteID(noteID);
				note.setComplete(0);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				note.setDateEntered(sdf.format(new Date()));
			    note.setDeviceID(InstallationIdentifier.id(BaseApplication.getAppContext()));
			    note.setUpdate_date("");
			    note.setUniqueID(-1);
				
				int userId = ((ActivityContactDetails)getActivity()).mUserId;
				note.setUserID(userId);
				
				note.setLocalContactID(localContactID);
				note.setContactID(contactID);

				SharedPreferences.Editor editor = sharedPref.edit();

				editor.putInt("noteID", noteID);
				// commit writes the counter synchronously, before the note is stored.
				editor.commit();
			}
				
			note.setSubject(etContactDetailNoteSubject.getText().toString());
			note.setNote (etContactDetailNote.getText().toString());
			note.setNextAction(etContactDetailNoteActionDate.getText().toString());
			// Every save, whether new or edited, sets the synced status to 1 before the upload
			// starts.
			note.setSynced_status(1);
			
			RuntimeExceptionDao<Note, Integer> mNoteDao = getHelper().getNoteRuntimeDao();
			// createOrUpdate inserts the note, or updates the existing row if one has the same ID.
			mNoteDao.createOrUpdate(note);
			
			NoteHandler mNoteHandler = new NoteHandler();
			mNoteHandler.uploadRecords(getActivity());
			
			// The fragment is removed from the activity's fragment manager before the parent
			// rebuilds its note list.
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			parent.refreshList();
		}
	}
}
