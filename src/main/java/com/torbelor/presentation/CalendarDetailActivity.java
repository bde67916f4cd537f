package com.torbelor.presentation;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarDetailActivity extends BaseActivity {

  private static final String LOG_TAG = "CalendarDetailActivity";

  public static String dateTemplatePhone = "EEEE, MMM dd, yyyy";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_calendar_detail);

    Intent myLocalIntent = getIntent();
    Bundle myBundle = myLocalIntent.getExtras();
    TextView title = (TextView) findViewById(R.id.calTitle);
    title.setText(myBundle.getString("calTitle"));

    TextView calTime = (TextView) findViewById(R.id.calTime);
    calTime.setText("Time: " + myBundle.getString("calTime"));

    TextView calNotes = (TextView) findViewById(R.id.calNotes);
    calNotes.setText(myBundle.getString("calNotes"));

    String bundleDate = myBundle.getString("calDate");
    String[] date_parts = bundleDate.split("/");
    String themonth = date_parts[0];
    String theday = date_parts[1];
    String theyear = date_parts[2];

    SimpleDateFormat sdf = new SimpleDateFormat(dateTemplatePhone);
    GregorianCalendar d = new GregorianCalendar(Integer.parseInt(theyear), Integer.parseInt(themonth) - 1, Integer.parseInt(theday));
    TextView date = (TextView) findViewById(R.id.calDate);
    date.setText(sdf.format(d.getTime()));

    ImageButton btnback = (ImageButton) findViewById(R.id.BackButton);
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
