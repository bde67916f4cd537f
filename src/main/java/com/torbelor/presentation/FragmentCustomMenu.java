package com.torbelor.presentation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelor.model.DataManager;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;

import java.util.HashMap;
import java.util.List;

/*
 * Sliding menu of the custom-home apps: the side menu items synced from the server
 * (DataManager.sideMenu()), one menu_slider_item row each. A tap opens the item the way
 * CustomHomeActivity opens its home page buttons.
 */
public class FragmentCustomMenu extends Fragment {
    private final String LOG_TAG = getClass().getSimpleName();

    public static FragmentCustomMenu newInstance() {
        return new FragmentCustomMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each item is a HashMap<String, String> read through the keys "name", "image", "type" and
        // "value2". The adapter and the click listener both cast to that.
        List<Object> sideMenu = new DataManager(getActivity()).sideMenu();
        Log.d(LOG_TAG, "side menu items: " + sideMenu.size());

        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new SideMenuAdapter(getActivity(), sideMenu));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // value2 is the target of the item: a page name, a URL or a library id, depending
                // on type.
                processClick(item.get("type"), item.get("value2"));
            }
        });
        return listView;
    }

    private void processClick(String type, String value) {
        Log.d(LOG_TAG, "processClick type/value: " + type + " :: " + value);
        Activity activity = getActivity();
        // Inside CustomHomeActivity the activity handles every click itself, so the branches below
        // only run on other hosts. There, a type other than appPage, url or library does nothing.
        if (activity instanceof CustomHomeActivity) {
            ((CustomHomeActivity) activity).processClick(type, value);
        } else if (type.equals("appPage")) {
            launchAppPage(value);
        } else if (type.equals("url")) {
            // A null or empty URL opens nothing.
            if (value != null && value.length() > 0) {
                CommonAPI.startWebViewIntent(this, value);
            }
        } else if (type.equals("library")) {
            // Opens TrainingMainActivity on that library and asks it to refresh.
            Intent myintent = new Intent(activity, TrainingMainActivity.class);
            Bundle myData = new Bundle();
            myData.putBoolean("refresh", true);
            myData.putString("libraryID", value);
            myintent.putExtras(myData);
            startActivity(myintent);
        }
    }

    // Same pages as CustomHomeActivity.launchAppPage, for menus shown on the other screens
    private void launchAppPage(String page) {
        Activity activity = getActivity();
        // Pages that open an activity set myintent. The web pages start their own screen and leave
        // it null, as do unknown page names, which then do nothing.
        Intent myintent = null;
        if (page.equalsIgnoreCase("contacts")) {
            myintent = new Intent(activity, ContactInfoActivity.class);
            myintent.putExtra("current_contact", 0);
        } else if (page.equalsIgnoreCase("followup")) {
            myintent = new Intent(activity, ActivityFollowup.class);
        } else if (page.equalsIgnoreCase("home")) {
            myintent = new Intent(activity, HomeActivity.class);
        } else if (page.equalsIgnoreCase("settings")) {
            myintent = new Intent(activity, AccountActivity.class);
        } else if (page.equalsIgnoreCase("calendar")) {
            myintent = new Intent(activity, CalendarActivity.class);
        } else if (page.equalsIgnoreCase("social")) {
            myintent = new Intent(activity, SocialActivity.class);
        } else if (page.equalsIgnoreCase("messages")) {
            myintent = new Intent(activity, NotificationsActivity.class);
        } else if (page.equalsIgnoreCase("presentations")) {
            myintent = new Intent(activity, FlipChartActivity.class);
        } else if (page.equalsIgnoreCase("contact_qualifier")) {
            myintent = new Intent(activity, ActivityContactManager.class);
        } else if (page.equalsIgnoreCase("ecommerce") || page.equalsIgnoreCase("enrollment")
                || page.equalsIgnoreCase("personal_url")) {
            // The three web pages come from the stored user account. A null or empty URL opens
            // nothing.
            User user = new DataManager(activity).userAccount();
            String url = page.equalsIgnoreCase("ecommerce") ? user.geteCommerceURL()
                    : page.equalsIgnoreCase("enrollment") ? user.getEnrollmentURL() : user.getPersonalURL();
            if (url != null && url.length() > 0) {
                CommonAPI.startWebViewIntent(this, url);
            }
        } else if (page.equalsIgnoreCase("my_reports")) {
            CommonAPI.startWebViewIntent(this, getResources().getString(R.string.web_link_my_reports));
        } else if (page.equalsIgnoreCase("deductr_app")) {
            // The launch intent is null when the package named here is not installed.
            myintent = activity.getPackageManager().getLaunchIntentForPackage("com.deductr.deductr2");
            if (myintent == null) {
                // not installed, open the store listing
                myintent = new Intent(Intent.ACTION_VIEW);
                myintent.setData(Uri.parse("market://details?id=com.deductr.deductr2"));
            }
            // NEW_TASK makes the other app or the store run in its own task instead of on this
            // app's back stack.
            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (myintent != null) {
            startActivity(myintent);
        }
    }

    /**
     * Binds each side menu map to a menu_slider_item row: the text comes from "name" and the icon
     * from "image".
     */
    private static class SideMenuAdapter extends ArrayAdapter<Object> {
        SideMenuAdapter(Context context, List<Object> items) {
            super(context, R.layout.menu_slider_item, items);
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the image below is always either set or cleared. A reused row
            // never keeps the previous item's picture.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.menu_slider_item, parent, false);
            }
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            ((TextView) row.findViewById(R.id.ButtonText)).setText(item.get("name"));

            // the item image is a drawable of the app, named like the file without ".png"
            ImageView imageView = (ImageView) row.findViewById(R.id.ButtonImg);
            // For example, "Calendar.png" becomes "calendar". Resource names are lower case, so
            // the lookup needs the lowering.
            String image = item.get("image").replace(".png", "").toLowerCase();
            int id = getContext().getResources().getIdentifier(image, "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when the app has no drawable of that name.
            if (id > 0) {
                imageView.setImageResource(id);
            } else {
                imageView.setImageDrawable(null);
            }
            return row;
        }
    }
}
