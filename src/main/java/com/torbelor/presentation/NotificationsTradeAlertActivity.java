package com.torbelor.presentation;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.Notification;
import com.torbelor.utils.CommonAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists stored notifications with flag "1" that are not deleted locally, in reverse query order.
 * notificationsAdapter holds all of them and notificationsUnreadAdapter the unread ones. The
 * unread total is kept in preferences under "unread_typetwo_count".
 */
public class NotificationsTradeAlertActivity extends BaseActivity
{
	private final String LOG_TAG = getClass().getSimpleName();

	private DatabaseHelper dbHelper;
	private ListView listView;
	private RuntimeExceptionDao<Notification, Integer> mNotificationDao = null;
	Map <String, Object> fieldValues;
	TextView tv;
	WebView wv;
	private NotificationAdapter notificationsAdapter = null;
	private NotificationAdapter notificationsUnreadAdapter = null;
	private int unreadCount = 0;
	private int currentMsg = 0;
    private boolean isShowingAllNotifications = true;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// getHelper acquires the helper lazily, so it is released only if it was acquired, keeping
		// each getHelper paired with one releaseHelper.
		if (dbHelper != null)
		{
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}
	private DatabaseHelper getHelper()
	{
		if (dbHelper == null)
		{
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dbHelper;
	}
	
    @Override
    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        setContentView(R.layout.activity_notifications_tradealert);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen clears every status bar notification this app has posted.
        mNotificationManager.cancelAll();

        mNotificationDao = getHelper().getNotificationDao();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The unread total comes from preferences, not from the rows. updateNotifications and
        // deleteNotification keep it in step.
        unreadCount = sp.getInt("unread_typetwo_count", 0);
        updateBaloon();
        RuntimeExceptionDao<Notification, Integer> notificationDao = getHelper().<Notification, Integer>getNotificationDao();
        fieldValues = new HashMap<String, Object>();
        fieldValues.put("is_deleted_locally", false);
        fieldValues.put("flag", "1");
        List<Notification> notifications = notificationDao.queryForFieldValues(fieldValues);
        // updateNotifications reverses its own query the same way, so that row i there matches
        // item i of notificationsAdapter.
        Collections.reverse(notifications);

        // Built once from the same Notification objects as the full list, so marking an item read
        // is seen through both adapters.
        List<Notification> notifications_unread = new ArrayList<Notification>();
        for(Notification note : notifications)
        {
        	if(note.isUnread())
        		notifications_unread.add(note);
        }

        listView = (ListView) findViewById(R.id.notifications_list_view);
        if (mIsPhone)
        {
    		notificationsAdapter = new NotificationAdapter (this, R.layout.notifications_list_view_phone, notifications);
    		notificationsUnreadAdapter = new NotificationAdapter (this, R.layout.notifications_list_view_phone, notifications_unread);
        }
        else
        {
    		notificationsAdapter = new NotificationAdapter (this, R.layout.notifications_list_view, notifications);
    		notificationsUnreadAdapter = new NotificationAdapter (this, R.layout.notifications_list_view, notifications_unread);
        }
        toggleListAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
							// On phones the list and the message pane share the screen. Opening a
							// message hides the list and shows a back button, and onBackPressed
							// undoes this.
							if (! CommonAPI.isTablet(NotificationsTradeAlertActivity.this))
							{
								LinearLayout llMessage = (LinearLayout) findViewById(R.id.llNotification);
								llMessage.setVisibility(View.VISIBLE);
								LinearLayout llMessageList = (LinearLayout) findViewById(R.id.llNotificationList);
								llMessageList.setVisibility(View.GONE);
								if (((ImageButton) findViewById(R.id.BackButton)) != null)
								{
									((ImageButton) findViewById(R.id.BackButton)).setVisibility(View.VISIBLE);
									((ImageButton) findViewById(R.id.BackButton)).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v)
										{
											onBackPressed();
										}
									});
									((TextView) findViewById(R.id.BackButtonText)).setVisibility(View.VISIBLE);
								}
							}
                            // position indexes whichever adapter is currently shown, all or
                            // unread-only.
                            updateTextArea(position);
                            currentMsg = position;
							Notification notification = (Notification) listView.getAdapter().getItem(position);
							// Marked read in memory only; updateNotifications persists it by
							// comparing against the stored rows.
							notification.setUnread(false);
							((NotificationAdapter) listView.getAdapter()).setSelectedPosition(position);
							listView.invalidate();
						    updateNotifications();
                            updateBaloon();
                        }
         });

		if (notificationsAdapter.getCount() > 0)
			updateTextArea (0);
		else
		{
			tv = (TextView) findViewById(R.id.notification_title);
			tv.setText("");
			tv = (TextView) findViewById(R.id.notification_date);
			tv.setText("");
			wv = (WebView) findViewById(R.id.notification_message);
			// Loading about:blank clears the message pane when there is nothing to show.
			wv.loadUrl("about:blank");
		}
		ImageButton btn = (ImageButton) findViewById(R.id.HelpButton);
		if (btn != null)
		{
			btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_link_help)));
					startActivity(browserIntent);
				}
			});
		}

		ImageButton hideReadBtn = (ImageButton) findViewById(R.id.HideReadButton);
		if (hideReadBtn != null)
		{
			hideReadBtn.setOnTouchListener(new ButtonHighlighterOnTouchListener(hideReadBtn));
			hideReadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
                    isShowingAllNotifications = false;

                    ImageButton btnhideRead = (ImageButton) findViewById(R.id.HideReadButton);
                    TextView tvhideRead = (TextView) findViewById(R.id.HideReadButtonText);
                    btnhideRead.setVisibility(View.GONE);
                    tvhideRead.setVisibility(View.GONE);

                    ImageButton btnshowRead = (ImageButton) findViewById(R.id.ShowReadButton);
                    TextView tvshowRead = (TextView) findViewById(R.id.ShowReadButtonText);
                    btnshowRead.setVisibility(View.VISIBLE);
                    tvshowRead.setVisibility(View.VISIBLE);

					//Hide the read Messages
					if(notificationsUnreadAdapter.getCount() > 0)
					{
						Notification notification = new Notification();
						for(Integer i = 0; i < notificationsUnreadAdapter.getCount(); i++)
						{
							Notification dnotification = notificationsUnreadAdapter.getItem(i);
							if(!dnotification.isUnread())
							{
								notificationsUnreadAdapter.remove(dnotification);
								// the next item has moved into this slot
								i--;
							}
						}
					}

                    toggleListAdapter();
					// Selects the first item of the list now shown, or clears the pane if that
					// list is empty.
					updateTextArea (0);
				}
			});
		}

		ImageButton showReadBtn = (ImageButton) findViewById(R.id.ShowReadButton);
		if (showReadBtn != null)
		{
			showReadBtn.setOnTouchListener(new ButtonHighlighterOnTouchListener(showReadBtn));
			showReadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
                    isShowingAllNotifications = true;

                    ImageButton btnshowRead = (ImageButton) findViewById(R.id.ShowReadButton);
                    TextView tvshowRead = (TextView) findViewById(R.id.ShowReadButtonText);
                    btnshowRead.setVisibility(View.GONE);
                    tvshowRead.setVisibility(View.GONE);

                    ImageButton btnhideRead = (ImageButton) findViewById(R.id.HideReadButton);
                    TextView tvhideRead = (TextView) findViewById(R.id.HideReadButtonText);
                    btnhideRead.setVisibility(View.VISIBLE);
                    tvhideRead.setVisibility(View.VISIBLE);

                    toggleListAdapter();
					updateTextArea (0);
				}
			});
		}


		ImageButton deleteBtn = (ImageButton) findViewById(R.id.DeleteButton);
		if (deleteBtn != null)
		{
			deleteBtn.setOnTouchListener(new ButtonHighlighterOnTouchListener(deleteBtn));
			deleteBtn.setOnClickListener(new View.OnClickListener()
            {

				@Override
				public void onClick(View view)
                {
                    // currentMsg can point past the end after the shown list shrank, so there is
                    // nothing to delete.
                    if (currentMsg >= listView.getAdapter().getCount())
                        return;
                    // deleteNotification reads the item at currentMsg, so it must run before the
                    // item leaves the adapters.
                    deleteNotification();
                    updateBaloon();
					Notification listNotification = (Notification) listView.getAdapter().getItem(currentMsg);
					// Removed from both lists so that switching between all and unread-only never
					// shows a deleted item.
					notificationsAdapter.remove(listNotification);
					notificationsUnreadAdapter.remove(listNotification);
					toggleListAdapter();

					if (notificationsAdapter.getCount() > 0)
                    {
                        currentMsg = 0;
						updateTextArea(currentMsg);
                    }
					else
					{
						((TextView) findViewById(R.id.notification_title)).setText("");
						((TextView) findViewById(R.id.notification_date)).setText("");
						wv = (WebView) findViewById(R.id.notification_message);
						wv.loadUrl("about:blank");
					}

				}
			});
		}
    }

	@Override
	public void onBackPressed()
	{
		// On phones, back first returns from an open message to the list. The activity is left
		// only when the list is already showing.
		if (! CommonAPI.isTablet(this))
		{
			LinearLayout llMessage = (LinearLayout) findViewById(R.id.llNotification);
			if (llMessage.getVisibility() == View.VISIBLE)
			{
				llMessage.setVisibility(View.GONE);
				LinearLayout llMessageList = (LinearLayout) findViewById(R.id.llNotificationList);
				llMessageList.setVisibility(View.VISIBLE);
				if (((ImageButton) findViewById(R.id.BackButton)) != null)
				{
					((ImageButton) findViewById(R.id.BackButton)).setVisibility(View.GONE);
					((ImageButton) findViewById(R.id.BackButton)).setOnClickListener(null);
					((TextView) findViewById(R.id.BackButtonText)).setVisibility(View.GONE);
				}
				return;
			}
		}
		super.onBackPressed();
	}

    /**
     * Persists read state. A stored row that is unread while the item at the same index in
     * notificationsAdapter is read gets saved as read, and the count drops by one. It relies on
     * the query order matching onCreate. Deleted rows leave both the query and the adapter, which
     * keeps the indexes aligned.
     */
    private void updateNotifications()
    {
        // After onDestroy the helper is released, so the DAO must not be used.
        if (dbHelper == null)
            return;

        int index = 0;
        List<Notification> notification_list = mNotificationDao.queryForFieldValues(fieldValues);
        Collections.reverse(notification_list);
        Notification listNotification;
        for (Notification note : notification_list)
        {
            if (note != null)
            {
                if (note.isUnread() && (notificationsAdapter.getCount() > index))
                {
                    listNotification = notificationsAdapter.getItem(index);
                    if (!listNotification.isUnread())
                    {
                        // The row is stored as read at once, so it is counted only on the first
                        // pass.
                        unreadCount--;
                        note.setUnread(false);
                        mNotificationDao.update(note);
                    }
                }
            }
            index++;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("unread_typetwo_count", unreadCount);
        edit.commit();
    }

    private void updateBaloon()
    {
        Button baloon = (Button) findViewById(R.id.NotificationsCircle);
        // A zero or negative count hides the balloon.
        if (unreadCount > 0)
        {
            baloon.setText("" + unreadCount);
            baloon.setVisibility(View.VISIBLE);
        }
        else
            baloon.setVisibility(View.INVISIBLE);
    }

	/**
	 * which must be a valid index into the adapter currently shown.
	 */
	private void updateTextArea(int which)
	{
		if (! listView.getAdapter().isEmpty())
		{
			currentMsg = which;
			Notification notification = (Notification) listView.getAdapter().getItem(which);
			TextView tv = (TextView) findViewById(R.id.notification_title);
			tv.setText(notification.getTitle());
			TextView tv1 = (TextView) findViewById(R.id.notification_date);
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			tv1.setText(df.format(notification.getDate()));
			wv = (WebView) findViewById(R.id.notification_message);
			// The message body is rendered as HTML.
			wv.loadDataWithBaseURL("",notification.getMessage(), "text/html", "UTF-8", "");

			// Reinstalling the adapter redraws the rows so the new read state shows. The selection
			// is then set on the adapter just installed.
			toggleListAdapter();
			((NotificationAdapter) listView.getAdapter()).setSelectedPosition(which);
			listView.invalidate();
			updateNotifications();
	        updateBaloon();
            if(!isShowingAllNotifications)
                listView.invalidate();
		}
		else
		{
			((TextView) findViewById(R.id.notification_title)).setText("");
			((TextView) findViewById(R.id.notification_date)).setText("");
			wv = (WebView) findViewById(R.id.notification_message);
			wv.loadUrl("about:blank");
		}
	}

    /**
     * Soft delete: the row stays stored with the local-delete flag set, and the query in onCreate
     * and updateNotifications filters it out.
     */
    private void deleteNotification()
    {
        Notification listNotification = (Notification) listView.getAdapter().getItem(currentMsg);

        if(listNotification.isUnread())
            unreadCount--;

        listNotification.deleteLocally(true);
        mNotificationDao.update(listNotification);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("unread_typetwo_count", unreadCount);
        edit.commit();
    }

    private void toggleListAdapter()
    {
        if(isShowingAllNotifications)
        {
            // Clearing the adapter first makes the ListView drop its old row views even when the
            // same adapter is set again.
            listView.setAdapter(null);
            listView.setAdapter(notificationsAdapter);
            notificationsAdapter.notifyDataSetChanged();
            listView.invalidate();
        }
        else
        {
            listView.setAdapter(null);
            listView.setAdapter(notificationsUnreadAdapter);
            notificationsUnreadAdapter.notifyDataSetChanged();
            listView.invalidate();
        }
    }

	/**
	 * Darkens the button while pressed and clears the tint on release. Returning false lets the
	 * click listener still fire.
	 */
	private class ButtonHighlighterOnTouchListener implements View.OnTouchListener
	{
		final ImageButton imageButton;
		public ButtonHighlighterOnTouchListener(ImageButton imageButton)
		{
			this.imageButton = imageButton;
		}
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				imageButton.setColorFilter(Color.argb(155, 85, 85 , 85));
			else
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
				imageButton.setColorFilter(Color.argb(00, 85, 85, 85));
			return false;
		}
	}
}
