package com.torbelor.presentation;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.Notification;
import com.torbelor.model.NotificationAsyncTask;
import com.torbelor.utils.CommonAPI;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends BaseActivity implements CommonAPI.NotificationsAsyncTaskListener {
    Map<String, Object> fieldValues;
    private ListView listView;
    private RuntimeExceptionDao<Notification, Integer> mNotificationDao;
    TextView tv;
    WebView wv;
    private final String LOG_TAG = getClass().getSimpleName();
    private NotificationAdapter notificationsAdapter = null;
    private NotificationAdapter notificationsUnreadAdapter = null;
    private int unreadCount = 0;
    private int currentMsg = 0;
    private boolean isShowingAllNotifications = true;
    private DatabaseHelper dbHelper = null;

    private class ButtonHighlighterOnTouchListener implements View.OnTouchListener {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == 0) {
                this.imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
                return false;
            } else if (motionEvent.getAction() != 1) {
                return false;
            } else {
                this.imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
                return false;
            }
        }
    }

    private void updateNotifications() {
        List<Notification> notification_list;
        if (this.dbHelper != null) {
            if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
                notification_list = this.mNotificationDao.queryForFieldValues(this.fieldValues);
            } else {
                notification_list = this.mNotificationDao.queryForEq("is_deleted_locally", false);
            }
            Collections.reverse(notification_list);
            int index = 0;
            for (Notification notification : notification_list) {
                if (!(notification == null || !notification.isUnread() || this.notificationsAdapter.getCount() <= index)) {
                    if (!this.notificationsAdapter.getItem(index).isUnread()) {
                        this.unreadCount--;
                        notification.setUnread(false);
                        this.mNotificationDao.update(notification);
                    }
                }
                index++;
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("unread_count", this.unreadCount);
            edit.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.dbHelper != null) {
            OpenHelperManager.releaseHelper();
            this.dbHelper = null;
        }
    }

    private DatabaseHelper getHelper() {
        if (this.dbHelper == null) {
            this.dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return this.dbHelper;
    }

    @Override
    public void update() {
        List<Notification> notification_list;
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
            notification_list = this.mNotificationDao.queryForFieldValues(this.fieldValues);
        } else {
            notification_list = this.mNotificationDao.queryForEq("is_deleted_locally", false);
        }
        Collections.reverse(notification_list);
        List<Notification> notifications_unread = new ArrayList<>();
        for (Notification note : notification_list) {
            Log.i("devlog", note.getDate().toString());
            if (note.isUnread()) {
                notifications_unread.add(note);
            }
        }
        if (BaseActivity.mIsPhone) {
            this.notificationsAdapter = new NotificationAdapter(this, R.layout.notifications_list_view_phone, notification_list);
            this.notificationsUnreadAdapter = new NotificationAdapter(this, R.layout.notifications_list_view_phone, notifications_unread);
        } else {
            this.notificationsAdapter = new NotificationAdapter(this, R.layout.notifications_list_view, notification_list);
            this.notificationsUnreadAdapter = new NotificationAdapter(this, R.layout.notifications_list_view, notifications_unread);
        }
        toggleListAdapter();
        if (this.notificationsAdapter.getCount() > 0) {
            updateTextArea(0);
        } else {
            TextView textView = (TextView) findViewById(R.id.notification_title);
            this.tv = textView;
            textView.setText("");
            TextView textView2 = (TextView) findViewById(R.id.notification_date);
            this.tv = textView2;
            textView2.setText("");
            WebView webView = (WebView) findViewById(R.id.notification_message);
            this.wv = webView;
            webView.loadUrl("about:blank");
        }
        int index = 0;
        for (Notification notification : notification_list) {
            if (!(notification == null || !notification.isUnread() || this.notificationsAdapter.getCount() <= index)) {
                if (!this.notificationsAdapter.getItem(index).isUnread()) {
                    this.unreadCount--;
                    notification.setUnread(false);
                    this.mNotificationDao.update(notification);
                }
            }
            index++;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("unread_count", this.unreadCount);
        edit.commit();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
        mNotificationManager.cancelAll();
        this.mNotificationDao = getHelper().getNotificationDao();
        setContentView(R.layout.activity_notifications);
        this.unreadCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("unread_count", 0);
        updateBaloon();
        List<Notification> notifications;
        RuntimeExceptionDao<Notification, Integer> notification_dao = getHelper().getNotificationDao();
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
            this.fieldValues = new HashMap<>();
            this.fieldValues.put("is_deleted_locally", false);
            this.fieldValues.put("flag", "0");
            notifications = notification_dao.queryForFieldValues(this.fieldValues);
        } else {
            notifications = notification_dao.queryForEq("is_deleted_locally", false);
        }
        Collections.reverse(notifications);
        List<Notification> notifications_unread = new ArrayList<>();
        for (Notification note : notifications) {
            Log.i("devlog", note.getDate().toString());
            if (note.isUnread()) {
                notifications_unread.add(note);
            }
        }
        if (mIsPhone) {
            this.notificationsAdapter = new NotificationAdapter(this, R.layout.notifications_list_view_phone, notifications);
            this.notificationsUnreadAdapter = new NotificationAdapter(this, R.layout.notifications_list_view_phone, notifications_unread);
        } else {
            this.notificationsAdapter = new NotificationAdapter(this, R.layout.notifications_list_view, notifications);
            this.notificationsUnreadAdapter = new NotificationAdapter(this, R.layout.notifications_list_view, notifications_unread);
        }
        this.listView = (ListView) findViewById(R.id.notifications_list_view);
        toggleListAdapter();
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NotificationsActivity.this.getResources().getBoolean(R.bool.uses_fullpage_notifications) && !CommonAPI.isTablet(NotificationsActivity.this)) {
                    LinearLayout llMessage = (LinearLayout) NotificationsActivity.this.findViewById(R.id.llNotification);
                    llMessage.setVisibility(0);
                    LinearLayout llMessageList = (LinearLayout) NotificationsActivity.this.findViewById(R.id.llNotificationList);
                    llMessageList.setVisibility(8);
                    if (NotificationsActivity.this.findViewById(R.id.BackButton) != null) {
                        ((ImageButton) NotificationsActivity.this.findViewById(R.id.BackButton)).setVisibility(0);
                        ((ImageButton) NotificationsActivity.this.findViewById(R.id.BackButton)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NotificationsActivity.this.onBackPressed();
                            }
                        });
                        if (NotificationsActivity.this.findViewById(R.id.BackButtonText) != null) {
                            ((TextView) NotificationsActivity.this.findViewById(R.id.BackButtonText)).setVisibility(0);
                        }
                    }
                }
                NotificationsActivity.this.updateTextArea(position);
                NotificationsActivity.this.currentMsg = position;
                Notification notification = (Notification) NotificationsActivity.this.listView.getAdapter().getItem(position);
                notification.setUnread(false);
                ((NotificationAdapter) NotificationsActivity.this.listView.getAdapter()).setSelectedPosition(position);
                NotificationsActivity.this.listView.invalidate();
                NotificationsActivity.this.updateNotifications();
                NotificationsActivity.this.updateBaloon();
            }
        });
        if (this.notificationsAdapter.getCount() > 0) {
            updateTextArea(0);
        } else {
            TextView textView = (TextView) findViewById(R.id.notification_title);
            this.tv = textView;
            textView.setText("");
            TextView textView2 = (TextView) findViewById(R.id.notification_date);
            this.tv = textView2;
            textView2.setText("");
            WebView webView = (WebView) findViewById(R.id.notification_message);
            this.wv = webView;
            webView.loadUrl("about:blank");
        }
        ImageButton btn = (ImageButton) findViewById(R.id.HelpButton);
        if (btn != null) {
            btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(NotificationsActivity.this.getResources().getString(R.string.web_link_help)));
                    NotificationsActivity.this.startActivity(browserIntent);
                }
            });
        }
        ImageButton btn1 = (ImageButton) findViewById(R.id.HideReadButton);
        if (btn1 != null) {
            btn1.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn1));
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationsActivity.this.isShowingAllNotifications = false;
                    ImageButton btnhideRead = (ImageButton) NotificationsActivity.this.findViewById(R.id.HideReadButton);
                    TextView tvhideRead = (TextView) NotificationsActivity.this.findViewById(R.id.HideReadButtonText);
                    btnhideRead.setVisibility(8);
                    tvhideRead.setVisibility(8);
                    ImageButton btnshowRead = (ImageButton) NotificationsActivity.this.findViewById(R.id.ShowReadButton);
                    TextView tvshowRead = (TextView) NotificationsActivity.this.findViewById(R.id.ShowReadButtonText);
                    btnshowRead.setVisibility(0);
                    tvshowRead.setVisibility(0);
                    if (NotificationsActivity.this.notificationsUnreadAdapter.getCount() > 0) {
                        new Notification();
                        Integer i = 0;
                        while (i.intValue() < NotificationsActivity.this.notificationsUnreadAdapter.getCount()) {
                            Notification dnotification = (Notification) NotificationsActivity.this.notificationsUnreadAdapter.getItem(i.intValue());
                            if (!dnotification.isUnread()) {
                                // removal shifts the next item into this position
                                NotificationsActivity.this.notificationsUnreadAdapter.remove(dnotification);
                            } else {
                                i = Integer.valueOf(i.intValue() + 1);
                            }
                        }
                    }
                    NotificationsActivity.this.toggleListAdapter();
                    NotificationsActivity.this.updateTextArea(0);
                }
            });
        }
        ImageButton btn2 = (ImageButton) findViewById(R.id.ShowReadButton);
        if (btn2 != null) {
            btn2.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn2));
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationsActivity.this.isShowingAllNotifications = true;
                    ImageButton btnshowRead = (ImageButton) NotificationsActivity.this.findViewById(R.id.ShowReadButton);
                    TextView tvshowRead = (TextView) NotificationsActivity.this.findViewById(R.id.ShowReadButtonText);
                    btnshowRead.setVisibility(8);
                    tvshowRead.setVisibility(8);
                    ImageButton btnhideRead = (ImageButton) NotificationsActivity.this.findViewById(R.id.HideReadButton);
                    TextView tvhideRead = (TextView) NotificationsActivity.this.findViewById(R.id.HideReadButtonText);
                    btnhideRead.setVisibility(0);
                    tvhideRead.setVisibility(0);
                    NotificationsActivity.this.toggleListAdapter();
                    NotificationsActivity.this.updateTextArea(0);
                }
            });
        }
        ImageButton btn22 = (ImageButton) findViewById(R.id.DeleteButton);
        if (btn22 != null) {
            btn22.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn22));
            btn22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NotificationsActivity.this.currentMsg >= NotificationsActivity.this.listView.getAdapter().getCount()) {
                        return;
                    }
                    NotificationsActivity.this.deleteNotification();
                    NotificationsActivity.this.updateBaloon();
                    Notification listNotification = (Notification) NotificationsActivity.this.listView.getAdapter().getItem(NotificationsActivity.this.currentMsg);
                    NotificationsActivity.this.notificationsAdapter.remove(listNotification);
                    NotificationsActivity.this.notificationsUnreadAdapter.remove(listNotification);
                    NotificationsActivity.this.listView.setAdapter(NotificationsActivity.this.notificationsAdapter);
                    if (NotificationsActivity.this.notificationsAdapter.getCount() > 0) {
                        NotificationsActivity.this.currentMsg = 0;
                        NotificationsActivity.this.updateTextArea(NotificationsActivity.this.currentMsg);
                        return;
                    }
                    ((TextView) NotificationsActivity.this.findViewById(R.id.notification_title)).setText("");
                    ((TextView) NotificationsActivity.this.findViewById(R.id.notification_date)).setText("");
                    NotificationsActivity.this.wv = (WebView) NotificationsActivity.this.findViewById(R.id.notification_message);
                    NotificationsActivity.this.wv.loadUrl("about:blank");
                }
            });
        }
        this.wv.setWebViewClient(new CustomWebViewClient());
    }

    @Override
    public void onBackPressed() {
        if (getResources().getBoolean(R.bool.uses_fullpage_notifications) && !CommonAPI.isTablet(this)) {
            LinearLayout llMessage = (LinearLayout) findViewById(R.id.llNotification);
            if (llMessage.getVisibility() == 0) {
                llMessage.setVisibility(8);
                LinearLayout llMessageList = (LinearLayout) findViewById(R.id.llNotificationList);
                llMessageList.setVisibility(0);
                if (((ImageButton) findViewById(R.id.BackButton)) != null) {
                    ((ImageButton) findViewById(R.id.BackButton)).setVisibility(8);
                    ((ImageButton) findViewById(R.id.BackButton)).setOnClickListener(null);
                    ((TextView) findViewById(R.id.BackButtonText)).setVisibility(8);
                }
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonAPI.notificationsAsyncTaskListeners.add(this);
        if (CommonAPI.notificationsAsyncTask == null) {
            CommonAPI.notificationsAsyncTask = (NotificationAsyncTask) new NotificationAsyncTask(this).execute("");
        } else {
            Log.i("devlog", "HomeActivity - CommonAPI.notificationsAsyncTask is NOT null");
        }
        CCUsageStatsManager.setContext(getBaseContext());
        CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_MessagesPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonAPI.notificationsAsyncTaskListeners.remove(this);
    }

    private void updateBaloon() {
        Button baloon = (Button) findViewById(R.id.NotificationsCircle);
        if (this.unreadCount > 0) {
            baloon.setText("" + this.unreadCount);
            baloon.setVisibility(0);
            return;
        }
        baloon.setVisibility(4);
    }

    private void updateTextArea(int which) {
        String message;
        if (!this.listView.getAdapter().isEmpty()) {
            this.currentMsg = which;
            Notification notification = (Notification) this.listView.getAdapter().getItem(which);
            TextView titleView = (TextView) findViewById(R.id.notification_title);
            titleView.setText(notification.getTitle());
            TextView dateView = (TextView) findViewById(R.id.notification_date);
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            dateView.setText(dateFormat.format(notification.getDate()));
            String rawMessage = notification.getMessage();
            if (!notification.getIsHTML()) {
                message = htmlifyString(rawMessage);
            } else {
                message = rawMessage;
            }
            this.wv = (WebView) findViewById(R.id.notification_message);
            this.wv.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");
            toggleListAdapter();
            ((NotificationAdapter) this.listView.getAdapter()).setSelectedPosition(which);
            this.listView.invalidate();
            updateNotifications();
            updateBaloon();
            if (!this.isShowingAllNotifications) {
                this.listView.invalidate();
                return;
            }
            return;
        }
        ((TextView) findViewById(R.id.notification_title)).setText("");
        ((TextView) findViewById(R.id.notification_date)).setText("");
        this.wv = (WebView) findViewById(R.id.notification_message);
        this.wv.loadUrl("about:blank");
    }

    private void deleteNotification() {
        if (this.currentMsg < this.listView.getAdapter().getCount()) {
            Notification listNotification = (Notification) this.listView.getAdapter().getItem(this.currentMsg);
            if (listNotification.isUnread()) {
                this.unreadCount--;
            }
            listNotification.deleteLocally(true);
            this.mNotificationDao.update(listNotification);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("unread_count", this.unreadCount);
            edit.commit();
        }
    }

    private void toggleListAdapter() {
        if (this.isShowingAllNotifications) {
            this.listView.setAdapter(null);
            this.listView.setAdapter(this.notificationsAdapter);
            this.notificationsAdapter.notifyDataSetChanged();
            this.listView.invalidate();
            return;
        }
        this.listView.setAdapter(null);
        this.listView.setAdapter(this.notificationsUnreadAdapter);
        this.notificationsUnreadAdapter.notifyDataSetChanged();
        this.listView.invalidate();
    }

    private String htmlifyString(String message) {
        String s = message.replace("\\\"", "\"");
        String[] parts = s.split("\\s");
        int length = parts.length;
        for (int i = 0; i < length; i++) {
            String item = parts[i];
            try {
                URL url = new URL(item);
                s = s.replace(item, "<a href=\"" + url + "\">" + url + "</a> ");
            } catch (MalformedURLException e) {
                Log.i("devlog", "bad url: " + item);
                if (Patterns.PHONE.matcher(item).matches()) {
                    Log.i("devlog", "Making " + item + " a phone number.");
                    s = s.replace(item, "<a href=\"tel:" + item + "\">" + item + "</a>");
                } else {
                    Log.i("devlog", String.valueOf(item) + " is not a valid phone number");
                }
            }
        }
        // The styled document is assembled, but only the linkified text is returned.
        String htmlopen = "<html><head><style type=\"text/css\">";
        String htmlClose = "</style></head><body topmargin=\"0\" leftmargin=\"0\">";
        String htmlopen2 = String.valueOf(htmlopen) + "@font-face {font-family: 'verdana'; src: url('source_font_file')  format('truetype')}";
        String htmlopen3 = String.valueOf(htmlopen2) + "body {font-family:\"verdana\";font-size: font_sizept; color:#font_color;}";
        String htmlopen4 = String.valueOf(htmlopen3) + htmlClose + "<p style=\"font-size:font_sizepx;font-family:'verdana';color=#font_color;\">body_string</p></body></html>";
        String outputHtml = (String.valueOf(htmlopen4) + "body_string" + "</body></html>").replace("body_string", s);
        String outputHtml2 = outputHtml.replace("font_color", getString(R.color.black));
        if (CommonAPI.isTablet(this)) {
            outputHtml2.replace("font_size", "18");
        } else {
            outputHtml2.replace("font_size", "12");
        }
        return s;
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse(url));
                NotificationsActivity.this.startActivity(intent);
            } else {
                CommonAPI.startWebViewIntent(NotificationsActivity.this, url);
            }
            return true;
        }
    }
}
