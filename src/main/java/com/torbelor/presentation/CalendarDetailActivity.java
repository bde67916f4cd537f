/*
 * Shows one calendar entry passed in the intent extras "calTitle", "calTime", "calNotes" and
 * "calDate". The date string is parsed with the device's short date format and redisplayed with
 * the long dateTemplatePhone pattern. The back button opens CalendarActivity and finishes this
 * screen, and the help button opens the help URL from resources in a browser.
 */
package com.torbelor.presentation;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarDetailActivity extends BaseActivity {

  private static final String LOG_TAG = "CalendarDetailActivity";

  /**
   * Gives the full weekday name, abbreviated month, two-digit day and four-digit year.
   */
  public static String dateTemplatePhone = "EEEE, MMM dd, yyyy";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_calendar_detail);

    Intent myLocalIntent = getIntent();
    // The activity must be started with extras; all four keys are read from them.
    Bundle myBundle = myLocalIntent.getExtras();
    TextView title = (TextView) findViewById(R.id.calTitle);
    title.setText(myBundle.getString("calTitle"));

    TextView calTime = (TextView) findViewById(R.id.calTime);
    calTime.setText("Time: " + myBundle.getString("calTime"));

    TextView calNotes = (TextView) findViewById(R.id.calNotes);
    calNotes.setText(myBundle.getString("calNotes"));

    String bundleDate = myBundle.getString("calDate");
    // read back in the form CalendarActivity wrote it
    Date d = DateFormat.getDateFormat(this).parse(bundleDate, new ParsePosition(0));

    // Formats with the default locale's month and weekday names.
    SimpleDateFormat sdf = new SimpleDateFormat(dateTemplatePhone);
    TextView date = (TextView) findViewById(R.id.calDate);
    date.setText(sdf.format(d));

    ImageButton btnback = (ImageButton) findViewById(R.id.BackButton);
    // Null checks let layouts without these buttons still work.
    if (btnback != null) {
      btnback.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // return to the calendar
          Intent myintent = new Intent(v.getContext(), CalendarActivity.class);
          startActivity(myintent);
          finish();
        }
      });
    }

    ImageButton btnhelp = (ImageButton) findViewById(R.id.HelpButton);
    if (btnhelp != null) {
      btnhelp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The address comes from the web_link_help string resource.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_link_help)));
          startActivity(browserIntent);
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
