package com.torbelor.presentation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelor.model.Notification;
import com.torbelor.utils.CommonAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Renders one notification row. The row at mSelectedPosition gets the selected colors; other rows
 * get the phone or the tablet palette.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {
    private Context mContext;
    private List<Notification> mNotifications;
    private Integer mSelectedPosition = 0;

    public NotificationAdapter(Context context, int resourceId, List<Notification> objects) {
        // R.id.title is the TextView the base ArrayAdapter fills from toString(); getView then
        // replaces that text with the notification's title.
        super(context, resourceId, R.id.title, objects);
        this.mContext = context;
        this.mNotifications = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        new Notification();
        Notification mNotification = this.mNotifications.get(position);
        View view = super.getView(position, convertView, parent);
        // The match is by position, not by item, so removing earlier rows moves the highlight onto
        // whichever notification now holds that index.
        if (position == this.mSelectedPosition.intValue()) {
            view.setBackgroundColor(view.getResources().getColor(R.color.notifications_list_view_bg_selected));
            ((TextView) view.findViewById(R.id.title)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text_selected));
            ((TextView) view.findViewById(R.id.date)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text_date_selected));
        } else if (!CommonAPI.isTablet(BaseApplication.getAppContext())) {
            view.setBackgroundColor(view.getResources().getColor(R.color.notifications_list_view_bg_phn));
            ((TextView) view.findViewById(R.id.title)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text_phn));
            ((TextView) view.findViewById(R.id.date)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text_date_phn));
        } else {
            view.setBackgroundColor(view.getResources().getColor(R.color.notifications_list_view_bg));
            ((TextView) view.findViewById(R.id.title)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text));
            ((TextView) view.findViewById(R.id.date)).setTextColor(view.getResources().getColor(R.color.notifications_list_view_text_date));
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView iconText = (TextView) view.findViewById(R.id.iconText);
        if (mNotification.isUnread()) {
            // 0 is View.VISIBLE and 8 is View.GONE, so read rows reserve no space for the unread
            // marker.
            iconView.setVisibility(0);
            iconText.setVisibility(0);
        } else {
            iconView.setVisibility(8);
            iconText.setVisibility(8);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mNotification.getTitle());
        TextView date = (TextView) view.findViewById(R.id.date);
        // The format is month/day/four-digit year.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        date.setText(dateFormat.format(mNotification.getDate()));
        return view;
    }

    public void setSelectedPosition(int pos) {
        // The new highlight shows only once the list redraws and getView runs again.
        this.mSelectedPosition = Integer.valueOf(pos);
    }
}
