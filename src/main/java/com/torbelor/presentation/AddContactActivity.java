/*
 * Edits one contact record in the MyAccount table, or creates one, along with a photo kept as a
 * JPEG in the app cache directory. onCreate reads contact_id, current_contact and phone_id from
 * the intent. A negative contact_id starts a new record at the first free id, a stored id fills
 * the fields from the database, and a phone id with no stored record prefills them from the
 * phone's contacts. A photo from the camera or the gallery arrives in onActivityResult, is shown
 * scaled to the view's width and is written to the cache file named after the id. Save and cancel
 * both open ContactInfoActivity with current_contact and finish.
 */
package com.torbelor.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.MyAccount;
import com.torbelor.utils.CommonAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class AddContactActivity extends BaseActivity{
	
	private final String LOG_TAG=getClass().getSimpleName();
	

	Uri mCapturedImageURI;	
	
    /**
     * Request code sent by choosePhotoAction and matched in onActivityResult.
     */
    final int REQ_CODE_CHOOSE_PHOTO =1;
	
    /**
     * Base name of the photo file, with the contact id appended: id 4 gives "photo.jpg4". That
     * name is also what is stored as the record's picture.
     */
    private final String PHOTO_FILE="photo.jpg";

	
	EditText mFirstNameET;
	EditText mLastNameET;
	EditText mCompanyET;
	EditText mPhoneET;
	EditText mEmailET;
	EditText mWebET;
	EditText mAddressET;
	EditText mNotesET;
	ImageView mPhotoIV;

    private DatabaseHelper dbHelper;
	
	/**
	 * Id of the record being edited. It defaults to 1 when the intent has no extras, and a
	 * negative value passed in asks for a new contact.
	 */
	private int contact_id=1;
	/**
	 * True while saving should insert a new record rather than update one.
	 */
	private boolean newcontact=false;
	

	private Bitmap photoBitmap = null;
	
	private boolean isPhone = false; //identifies if we are running on a phone or tablet device

	/**
	 * Carried through unchanged and handed back to ContactInfoActivity on save or cancel.
	 */
	private int current_contact=0;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonAPI.loadLocale(this);
        setContentView(R.layout.activity_add_contact);
        
        // Set the page orientation properly.
        if (!CommonAPI.isTablet(getApplicationContext())) {
            // Phones are locked to portrait. On tablets the orientation is left free and isPhone
            // stays false.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPhone = true;
        }
        
        // Hide keypad when entering edit field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        

        mPhotoIV = (ImageView) findViewById(R.id.photoIV);
        mFirstNameET = (EditText) findViewById(R.id.firstnameET);
        mLastNameET = (EditText) findViewById(R.id.lastnameET);
        mCompanyET = (EditText) findViewById(R.id.companyET);
        mPhoneET = (EditText) findViewById(R.id.phoneET);
        mEmailET = (EditText) findViewById(R.id.emailET);
        mWebET = (EditText) findViewById(R.id.webET);
        mAddressET = (EditText) findViewById(R.id.addressET);
        mNotesET = (EditText) findViewById(R.id.notesET);

        RuntimeExceptionDao<MyAccount, Integer> accountDao = getHelper().getMyAccountDao();

        MyAccount mycontacts = null;
        Intent myLocalIntent = getIntent();
        Bundle myBundle = myLocalIntent.getExtras();
        if (myBundle!=null)
        {	
        	// getInt returns 0 for a missing key, so extras without contact_id lead to record 0
        	// rather than the default 1.
        	contact_id = myBundle.getInt("contact_id");
        	current_contact = myBundle.getInt("current_contact");
        	phoneId = myBundle.getString("phone_id");
        }else
        {
        	contact_id=1;
        } 
        Log.d(LOG_TAG, "current_contact Id from ContactInfo = " + current_contact);
        Log.d(LOG_TAG, "contact Id from ContactInfo = " + contact_id);
        
        
        
        if (contact_id < 0)
        {
        	newcontact=true;
            TextView tv=(TextView) findViewById(R.id.title);
            tv.setText(R.string.addcontact_title_add);
        	// Probes ids 1 to count for the first one with no record. Example: count 3 with ids 1,
        	// 2 and 4 stored stops at 3. If ids 1 to 3 are all taken, the loop ends with i = 4,
        	// which must then be free because the table holds only three rows.
        	long i = 1;
        	long count = accountDao.countOf();
            // look for the first free id, starting at 1
            for(;i<=count;i++)
            {
            	mycontacts = accountDao.queryForId((int)i);
            	if (mycontacts == null)
            		break;
            }
            Log.d(LOG_TAG, "found a spot to add: " + i);
        	contact_id=(int)i; 
        }
        // A stored contact is loaded for editing. A new contact also gets here when a phone id was
        // given; the lookup of the free id then returns null, and the phone contact fills the
        // fields.
        if (!newcontact || phoneId != null)
        {
        	try
        	{
        		mycontacts = accountDao.queryForId(contact_id);
        		if (mycontacts != null) {
        			mFirstNameET.setText(mycontacts.getFirstName());
        			mLastNameET.setText(mycontacts.getLastName());
        			mCompanyET.setText(mycontacts.getCompany());
        			mPhoneET.setText(mycontacts.getMobile());
        			mEmailET.setText(mycontacts.getEmail());
        			mWebET.setText(mycontacts.getWebUrl());
        			mAddressET.setText(mycontacts.getAddress());
        			mNotesET.setText(mycontacts.getNotes());
        			// A stored record was found, so saving updates it instead of inserting.
        			newcontact=false;
        			TextView tv=(TextView) findViewById(R.id.title);
        			tv.setText(R.string.addcontact_title_edit_contact);
        		}
        		else {
        			if (phoneId != null) {
        				// create contact from phone Id
        				newcontact = true;
        				// Only name, mobile and email are copied. Null fields are skipped, so
        				// those edit boxes stay empty.
        				MyAccount contact = CommonAPI.getPhoneContactDetails(this, phoneId);
        				if (contact.getFirstName() != null) mFirstNameET.setText(contact.getFirstName());
        				if (contact.getLastName() != null) mLastNameET.setText(contact.getLastName());
        				if (contact.getMobile() != null) mPhoneET.setText(contact.getMobile());
        				if (contact.getEmail() != null) mEmailET.setText(contact.getEmail());
        				TextView tv=(TextView) findViewById(R.id.title);
        				tv.setText(R.string.addcontact_title_edit_contact);
        			} else {
        				Log.e(LOG_TAG, "onCreate: mycontacts = null!");
        			}
        		}
        		
        	}catch(Exception e)
        	{
        		Log.e(LOG_TAG, "Something wrong with mycontacts");
        		e.printStackTrace();
        	}
        	// The stored picture value is a file name relative to the cache directory. A missing
        	// or empty file decodes to null, and the image view keeps its layout size.
        	if (mycontacts != null && mycontacts.getPicture() != null)
        	{
        		photoBitmap = loadBitmapFromFile(mycontacts.getPicture());
        		if (photoBitmap != null)
        		{
        			mPhotoIV.setImageBitmap(photoBitmap);
        			adjustPhotoBorders();
        		}

        	}
        }

        Button btn = (Button) findViewById(R.id.CancelButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Returns to ContactInfoActivity with the same current_contact and closes this
            	// screen without saving the edits.
            	Intent myintent = new Intent(view.getContext(), ContactInfoActivity.class);
        		Bundle myData = new Bundle();
        		myData.putInt("current_contact", current_contact);
        		myintent.putExtras(myData);
                startActivityForResult(myintent, 0);
                finish();
            }
        });

       
    }
    
    public void saveButtonAction(View view)
    {

		// The save runs synchronously, so the record is written before ContactInfoActivity is
		// started.
		saveContactInfo();
		
        Intent myintent = new Intent(view.getContext(), ContactInfoActivity.class);
		Bundle myData = new Bundle();
		myData.putInt("current_contact", current_contact);
		myintent.putExtras(myData);
     	startActivity(myintent);
		finish();    
    }

    private DatabaseHelper getHelper() {
        // Acquired from OpenHelperManager on first use and kept until onDestroy.
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dbHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            // Releases the helper acquired by getHelper and clears the field, so a later getHelper
            // would acquire a fresh one.
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }
    
    private String phoneId;
    
    private void saveContactInfo()
    {

        Log.d(LOG_TAG, "saveContactInfo");
            
        RuntimeExceptionDao<MyAccount, Integer> myAccountDao = getHelper().getMyAccountDao();
        try{
        	
        	RuntimeExceptionDao<MyAccount, Integer> accountDao = myAccountDao;
        	Log.d(LOG_TAG, "contact_id = " + contact_id);
        	MyAccount account = null;
    		if (newcontact)
    		{
    			// A new record takes the id picked in onCreate through setCatId. A stored record
    			// is re-read, so fields not shown on screen keep their stored values.
    			account = new com.torbelor.model.MyAccount();
    			account.setCatId(contact_id);
        		}
    		else
    		{
    			account = accountDao.queryForId(contact_id);
    		}
    		
    		if (account != null) {
    			account.setFirstName(mFirstNameET.getText().toString());
    			account.setLastName(mLastNameET.getText().toString());
    			account.setCompany(mCompanyET.getText().toString());
    			account.setMobile(mPhoneET.getText().toString());
    			account.setEmail(mEmailET.getText().toString());
    			account.setWebUrl(mWebET.getText().toString());
    			account.setAddress(mAddressET.getText().toString());
    			account.setNotes(mNotesET.getText().toString());
    			// The picture name is set on every save, whether or not a photo file exists. A
    			// missing file simply decodes to null when loaded later.
    			account.setPicture(PHOTO_FILE+contact_id);  // only the file name, relative to the cache dir
                Log.d(LOG_TAG, "writing to db");
    			if (newcontact)
    			{
    				accountDao.create(account);
    			}
    			else
    			{
    				accountDao.update(account);
    			}
                Log.d(LOG_TAG, "done.");
    		} else {
    			Log.e(LOG_TAG, "account = null...");
    		}
    	}catch(Exception e){
            // Database errors are only logged, and saveButtonAction still goes on to
            // ContactInfoActivity.
            Log.e(LOG_TAG, "Something wrong with account");
    		e.printStackTrace();
    	}
        Log.d(LOG_TAG, "now im here...");
    }
    

    
    /**
     * Keeps the photo's aspect ratio by scaling its height by the ratio of the view's layout width
     * to the bitmap width. Example: a layout width of 200 and a 100x150 bitmap give scale 2 and
     * height 300. Needs photoBitmap to be non-null.
     */
    private void adjustPhotoBorders() {
    	ViewGroup.LayoutParams params= mPhotoIV.getLayoutParams();

    	float destwidth=params.width;
    	float width=photoBitmap.getWidth();
    	float height=photoBitmap.getHeight();
    	float scale=destwidth/width;

    	params.height=(int)(height*scale);
    	mPhotoIV.setLayoutParams(params);
    	

    }
    
    

        
    public void choosePhotoAction(View v)
    {
    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	
    	Intent photoPickerIntent = 
    			new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	
    	String pickTitle = getResources().getString(R.string.addcontact_select_or_take_photo); 
    	// The camera intent is the chooser's main target and the gallery picker is added as an
    	// extra choice, so both appear in one list. The result comes back under
    	// REQ_CODE_CHOOSE_PHOTO.
    	Intent chooserIntent = Intent.createChooser(cameraIntent, pickTitle);


    	// Add the gallery picker option.
    	chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {photoPickerIntent});

    	startActivityForResult(chooserIntent, REQ_CODE_CHOOSE_PHOTO);
    }
    
    
    public void clearPhotoAction(View v)
    {
    	// Saving a null bitmap writes an empty photo file, so a later load decodes nothing and
    	// shows no image.
    	this.mPhotoIV.setImageBitmap(null);
    	saveBitmapToFile(null);
    }
    

    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    { 
      super.onActivityResult(requestCode, resultCode, intent); 
      switch(requestCode)
      { 
      	case REQ_CODE_CHOOSE_PHOTO:
      	{
      		if (resultCode == Activity.RESULT_OK)
      		{
            	if (intent != null) {
            	   Bundle extras = intent.getExtras();
            	   if (extras != null) // for example, after taking picture with Camera
            	   {
            	   	// When no output file is given, the camera returns a small bitmap in the
            	   	// "data" extra, which is shown and saved directly.
            	   	photoBitmap = (Bitmap) extras.get("data");
            	   	mPhotoIV.setImageBitmap(photoBitmap);
            	   	adjustPhotoBorders();
            		saveBitmapToFile(photoBitmap);
            	   }
            	   else // for example, after choosing photo from gallery
            	   {
                  	 Uri selectedImage = intent.getData();
                  	 // Asks for both the file path and the display name of the picked image.
                  	 String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                  	 Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                  	 
                   		// URIs from the com.android.gallery3d provider are rewritten to the
                   		// com.google.android.gallery3d authority so they take the stream-copy path
                   		// below.
                   		if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
            	   		{
        	   				selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                   		}

                  	 if (cursor != null)
                  	 {
                    		cursor.moveToFirst();
                    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            Uri uriurl=selectedImage; //need a final variable to pass into second thread

                    		// Images behind that gallery provider are read as a stream on a worker
                    		// thread by getBitmap. The result is applied on the UI thread, because
                    		// views may only be changed there.
                    		if (selectedImage.toString().startsWith("content://com.google.android.gallery3d"))
                    		{
                    			int nameIdx = cursor.getColumnIndex(filePathColumn[1]);
                    			// The copy starts only when the cursor has a display-name column;
                    			// otherwise nothing is loaded.
                    			if (nameIdx != -1)
                    			{
            				        new Thread(new Runnable() {
            				        	
            				            @Override
            				            public void run() {

            				            	final Bitmap photoBitmap_=getBitmap(PHOTO_FILE+contact_id,uriurl);
            				            	
            				            	 runOnUiThread(new Runnable() {
            				            		 
            							            @Override
            							            public void run() {
            							            		// The field, the image view and the cache file are
            							            		// updated together. A failed copy gives null, which
            							            		// clears the image and writes an empty file.
            							            		photoBitmap= photoBitmap_;

            											mPhotoIV.setImageBitmap(photoBitmap_);
            											if (photoBitmap_ != null)
            												adjustPhotoBorders();

            						            	    	saveBitmapToFile(photoBitmap_);
            							            }
            				            	 });
            				            }          
            					 }).start();          			
                    		}
                    		}
                    		else
                    		{
                        		// Other sources give a file path in the DATA column of the first
                        		// row, which is decoded directly on the UI thread.
                        		String filePath = cursor.getString(columnIndex);
                        		cursor.close();
                        		photoBitmap = BitmapFactory.decodeFile(filePath);
                        		mPhotoIV.setImageBitmap(photoBitmap);

                        		if (photoBitmap != null)
                        			adjustPhotoBorders();
                        		

                        		saveBitmapToFile(photoBitmap);
                    		}

                  	 }
            	  }
            	}
                      		
      		}
      		break;
      	}	
        default:
        	break;
      }
    }   


    /**
     * Overwrites the cache file named PHOTO_FILE plus the id with the bitmap as JPEG at quality
     * 85. With a null bitmap the file is still opened and truncated, so it ends up empty. The
     * parameter hides the photoBitmap field, and I/O errors are only logged.
     */
    private void saveBitmapToFile(Bitmap photoBitmap)
    {
    	try {
    	      File file = new File(getApplicationContext().getCacheDir(), PHOTO_FILE+contact_id);
    	      FileOutputStream fOut = new FileOutputStream(file);

    	      if (photoBitmap != null)
    	      {
    	    	  photoBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
    	      }

    	      fOut.flush();
    	      fOut.close();
    	    } 
    		catch (FileNotFoundException e)
    		{
    			Log.e("Utils.DEBUG_TAG", "Exception: " + e.getMessage());
    	    	e.printStackTrace();
    		} 
    		catch (IOException e)
    		{
    			Log.e("Utils.DEBUG_TAG", "Exception: " + e.getMessage());
    	    	e.printStackTrace();
    	    }    	
    }
    
    
    /**
     * Decodes a file by name from the app cache directory. BitmapFactory returns null when the
     * file is absent or not an image.
     */
    private Bitmap loadBitmapFromFile(String fname)
    {
    	File cacheDir;
    	
    	cacheDir = getApplicationContext().getCacheDir();
    	

	   	File f= new File(cacheDir, fname);

	   	Bitmap photoBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
	   	return photoBitmap;

    }
    
    /**
     * Copies the image at url into a file named tag and decodes that file. The directory is a
     * fixed folder on external storage when that is mounted, otherwise the app cache, and it is
     * created if missing.
     */
    private Bitmap getBitmap(String tag, Uri url)
    {
        File cacheDir;

    	if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),".OCFL311");
        else
           cacheDir=this.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
       File f= new File(cacheDir, tag);
       try {
	       InputStream is;
	       // Gallery provider URIs are opened through the content resolver; any other URI is
	       // opened as a web URL.
	       if (url.toString().startsWith("content://com.google.android.gallery3d"))
	       {
	    	   is=getContentResolver().openInputStream(url);
	       }
	       else
	       {
	        // from web
    	   is= new URL(url.toString()).openStream();
	       }
	       
           OutputStream os = new FileOutputStream(f);
           byte[] buffer = new byte[1024];
           int len;
           // Copies in 1 KB chunks until read returns -1 at end of stream.
           while ((len = is.read(buffer)) != -1) {
               os.write(buffer, 0, len);
           }
           os.close();
           
           Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

           return bitmap;

       }
       catch (Exception ex){
    	   // Any failure, such as an unreadable stream or a malformed URL, is logged and yields
    	   // null, which the caller shows as no photo.
    	   Log.e("Utils.DEBUG_TAG", "Exception: " + ex.getMessage());
    	   ex.printStackTrace();

           return null;
       }
    }

}
