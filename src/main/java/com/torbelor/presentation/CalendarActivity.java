/*
 * Shows a month grid of days under a row of weekday names, plus a list of the device calendar's
 * event instances for one chosen day, read through the CalendarContract Instances provider.
 * onCreate builds the grid for the current month and loads today's events. After that, a tap on a
 * day cell, the previous or next arrow, or a date from the picker changes the selected day,
 * rebuilds the grid through setGridCellAdapterToDate and refills the event list through
 * getCalendarEvents. The activity and its inner GridCellAdapter share the selected and current
 * month, year and day fields; months are held either as full month names in mLocale or as 1-based
 * numbers, while Calendar itself uses 0-based months. Each cell's event count is cached in
 * numEventsByDay until onResume clears it, and tapping an event opens CalendarDetailActivity on
 * phones or fills text fields otherwise.
 */
package com.torbelor.presentation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelor.model.CCUsageStatsManager;

import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarActivity extends BaseActivity implements View.OnClickListener
{
    private static final String LOG_TAG = "CalendarActivity";
    /**
     * Pattern for the month label above the grid, e.g. "March 2015" in an English locale.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
    private static final String dateTemplate = "MMMM yyyy";
    private static final String dateTemplate2 = "MMMM dd yyyy";

    /**
     * Full weekday, month name, day and year separated by single spaces; updateLabel splits the
     * formatted result on spaces and reads the month, day and year by position.
     */
    public static final String dateTemplatePhone = "EEEE MMMM dd yyyy";

    /**
     * Index of the last tapped row in the event list; the static nested CalendarListArrayAdapter
     * compares each row's position with it to pick the highlighted style. Being static, it keeps
     * its value across instances of the activity.
     */
    static Integer selected_position = null;
    /**
     * Grid index of the selected cell, set by getView when it draws that cell and by a cell tap;
     * updateLabel resets it to null before the grid is redrawn.
     */
    protected Integer selectedDayPosition;
    /**
     * The selected date: selectedMonth holds a full month name from DateFormatSymbols.getMonths in
     * mLocale (e.g. "March"), not a number. thisMonth and thisYear are written through
     * setThisMonthThisYear, and printMonth compares them with the selected month and year to
     * decide whether today's cell is shown.
     */
    private Integer selectedDay;
    private Integer thisYear, selectedYear;
    private String thisMonth, selectedMonth;
    private GridCellHeaderAdapter headerAdapter;

    /**
     * Default locale captured in onCreate; every formatter and month-name lookup in this class
     * uses it, so the month names written into tags and labels are the same ones later parsed
     * back.
     */
    public static Locale mLocale = null;

    /**
     * Maps each day-cell state to a background drawable, taking the phone variant when mIsPhone is
     * true. Enum constants are created once, when the enum class is first initialized, so the
     * value of mIsPhone at that moment fixes the choice for the life of the process.
     */
    public enum BackgroundCalendarType
    {
        dayNotThisMonth(mIsPhone ? R.drawable.calendar_day_not_this_month_button_selector_phn : R.drawable.calendar_day_not_this_month_button_selector),
        dayThisMonthNotToday(mIsPhone ? R.drawable.calendar_day_this_month_not_today_button_selector_phn : R.drawable.calendar_day_this_month_not_today_button_selector),
        dayThisMonthWithEvents(mIsPhone ? R.drawable.calendar_day_this_month_with_events_button_selector_phn : R.drawable.calendar_day_this_month_with_events_button_selector),
        dayToday(mIsPhone ? R.drawable.calendar_day_today_button_selector_phn : R.drawable.calendar_day_today_button_selector);


        int resourceId;
        BackgroundCalendarType(int resourceId)
        {
            this.resourceId = resourceId;
        }
        public int getResourceId()
        {
            return resourceId;
        }
    }

    /**
     * _calendar holds the selected date and drives the header button and month label; _tCalendar
     * is a scratch calendar that the header adapter moves to each weekday in turn to format its
     * short name.
     */
    private Calendar _calendar;
    private Calendar _tCalendar;
    /**
     * month is 1-based (January = 1) and, with year, names the month shown in the grid; the arrow
     * handlers and setGridCellAdapterToDate keep them in step with the adapter.
     */
    @SuppressLint("NewApi")
    private int month, year;
    @SuppressWarnings("unused")
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
    private int day;
    private GridCellAdapter adapter;
    private TextView currentMonth;
    private ImageButton daysEventsBtn;

    private Button selectedDayMonthYearButton;

    private ImageView nextMonthBtn;
    private ImageView prevMonthBtn;
    private GridView calendarView;
    private GridView calendarDayListView;
    private ListView listView;
    private ArrayAdapter<CalendarList> listAdapter;
    private ArrayList<CalendarList> theList;
    /**
     * Cache from a day's start time in milliseconds to the number of event instances in the 24
     * hours after it. getCalendarEventsNum fills it lazily while cells are drawn, and onResume
     * empties it so counts are queried again, for example after returning from the event editor.
     */
    private HashMap<Long, Integer> numEventsByDay = new HashMap<Long, Integer>();

    public final String[] weekDays = new String[7];

    @Override
    public void onResume() {
    		super.onResume();
    		CCUsageStatsManager.setContext(getBaseContext());
    		CCUsageStatsManager.logUsagePageView(CCUsageStatsManager.UsageStatPageKey.US_CalendarPage);
    		// Clearing the cache and then notifying the adapter makes every visible cell run
    		// getView again and fetch a fresh count from the provider.
    		numEventsByDay.clear();
    		if (adapter != null)
    		{
    		    adapter.notifyDataSetChanged();
    		}
    }

    /**
     * Wires up the header, grid, event list and buttons, then loads today's events; the grid
     * adapter must exist before updateLabel or a cell tap can run, since both call into it.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        mLocale = Locale.getDefault();
        theList = new ArrayList<CalendarList>();

        _calendar = Calendar.getInstance(mLocale);
        _tCalendar = Calendar.getInstance(mLocale);

        day = _calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based, so adding one gives the 1-based month that GridCellAdapter
        // and the arrow handlers expect (March: 2 becomes 3).
        month = _calendar.get(Calendar.MONTH) + 1;
        year = _calendar.get(Calendar.YEAR);

        ////////////////////////////////Header Text

        // create button with appropriate formatted date, month, and year
        selectedDayMonthYearButton = (Button)this.findViewById(R.id.selectedDayMonthYear);

        SimpleDateFormat sdf = new SimpleDateFormat(dateTemplatePhone, mLocale);
        // Each space becomes " &sdot; ", which Html.fromHtml turns into a middle dot, so "Monday
        // March 23 2015" is shown as "MONDAY · MARCH · 23 · 2015".
        String dayMonthDayYear = sdf.format(_calendar.getTime()).toString().replace(" ", " &sdot; ");
        selectedDayMonthYearButton.setText(Html.fromHtml(dayMonthDayYear).toString().toUpperCase(mLocale));

        // Initialize the calendar header and days
        // Previous month button
        prevMonthBtn = (ImageView)this.findViewById(R.id.prevMonth);
        // findViewById returns null when the layout has no view with that id, so each optional
        // header view is wired only when present.
        if (prevMonthBtn != null)
        {
            prevMonthBtn.setOnClickListener(this);
        }

        // Current month
        currentMonth = (TextView)this.findViewById(R.id.currentMonth);
        if (currentMonth != null)
        {
            sdf = new SimpleDateFormat(dateTemplate, mLocale);
            currentMonth.setText(sdf.format(_calendar.getTime()));
        }

        // Next month button
        nextMonthBtn = (ImageView)this.findViewById(R.id.nextMonth);
        if (nextMonthBtn != null)
        {
            nextMonthBtn.setOnClickListener(this);
        }

        // Display the header for the days of the week
        calendarDayListView = (GridView) this.findViewById(R.id.calendarDayList);
        if (calendarDayListView != null)
        {
            headerAdapter = new GridCellHeaderAdapter(this.getApplicationContext());
            headerAdapter.notifyDataSetChanged();
            calendarDayListView.setAdapter(headerAdapter);
        }

        // create and populate the days in the GridView
        calendarView = (GridView)this.findViewById(R.id.calendar);
        // Builds the grid for today's month; the constructor also seeds selectedDay, selectedMonth
        // and selectedYear with today when they are still null.
        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);

        // Create the button listeners
        daysEventsBtn = (ImageButton)findViewById(R.id.days_events);
        ((ImageButton)findViewById(R.id.days_events)).setVisibility(View.VISIBLE);
        // The touch listener only tints the icon while it is pressed and returns false, so the
        // click listener below still receives the tap.
        daysEventsBtn.setOnTouchListener(new ButtonHighlighterOnTouchListener(daysEventsBtn));
        daysEventsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Opens the calendar's event editor for a new event starting one day from now;
                // calenderevent adds an hour to the end time, so the proposed event lasts one
                // hour.
                Calendar begintime = Calendar.getInstance();
                begintime.add(Calendar.DATE, 1);
                calenderevent(begintime, begintime);
            }
        });

        listView = (ListView) this.findViewById(R.id.contact_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (
                    AdapterView<?> parent,
                    View item,
                    int position,
                    long id)
            {
                // Recording the row lets CalendarListArrayAdapter draw it with the selected style
                // when notifyDataSetChanged below rebinds the rows.
                selected_position = position;
                // Phones open a separate detail screen, passing the event's title, notes, time and
                // date as extras; other devices show the title, time and notes in edit fields on
                // this screen.
                if (mIsPhone == true)
                {
                    Intent myintent = new Intent(item.getContext(), CalendarDetailActivity.class);
                    Bundle myData = new Bundle();
                    myData.putString("calTitle", theList.get(position).getTitle());
                    myData.putString("calNotes", theList.get(position).getNotes());
                    myData.putString("calTime", theList.get(position).getTime());
                    myData.putString("calDate", theList.get(position).getDate());
                    myintent.putExtras(myData);
                    startActivity(myintent);

                    TextView textView = (TextView) item.findViewById(R.id.rowTextView);
                    textView.setTextColor(Color.parseColor("#FF000000"));
                }
                else
                {
                    EditText resultText = (EditText) findViewById(R.id.calTitle);
                    resultText.setText(theList.get(position).getTitle());
                    resultText = (EditText) findViewById(R.id.calTime);
                    resultText.setText("Time: " + theList.get(position).getTime());
                    Log.i("jordan", "The calander time is: " + theList.get(position).getTime());
                    resultText = (EditText) findViewById(R.id.calNotes);
                    resultText.setText(theList.get(position).getNotes());
                }
                listView.invalidate();
                listAdapter.notifyDataSetChanged();
            }
        });

        // The adapter wraps theList itself, so the clear and add calls in getCalendarEvents are
        // what the list shows once the adapter is set again.
        listAdapter = new CalendarListArrayAdapter(this, theList);
        listView.setAdapter(listAdapter);

        Date date = new Date();
        long milliSeconds = date.getTime();
        // The current time is passed as is; getCalendarEvents moves it to 01:00 but keeps the
        // minutes and seconds of now.
        getCalendarEvents(milliSeconds);


        ImageButton btnback = (ImageButton)findViewById(R.id.BackButton);
        if (btnback != null) {
			btnback.setOnClickListener(new View.OnClickListener() {
			    @SuppressLint("NewApi")
			    @Override
			    public void onClick(View v) {
			        Intent myintent;
			        // A string resource chooses which home screen to return to; finish removes
			        // this activity so back navigation does not return to it.
			        if (getString(R.string.use_custom_home).equalsIgnoreCase("true"))
			        {
			            myintent = new Intent(v.getContext(), com.torbelor.presentation.CustomHomeActivity.class);
			        }
			        else
			        {
			            myintent = new Intent(v.getContext(), HomeActivity.class);
			        }
			        startActivity(myintent);
			        finish();
			    }
			});      	
        }

        ImageButton btnhelp = (ImageButton)findViewById(R.id.HelpButton);
        if (btnhelp != null) {
        	btnhelp.setOnClickListener(new View.OnClickListener() {
        	    @SuppressLint("NewApi")
        	    @Override
        	    public void onClick(View view) {
        	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,
        	    			Uri.parse(getResources().getString(R.string.web_link_help)));
        	    	startActivity(browserIntent);        	    
        	    }
        	});      		
        }
        
        // Used to hide the help button for apps that do not have a help button
        
        if( (getString(R.string.app_name).equalsIgnoreCase("BSG")) || (getString(R.string.app_name).equalsIgnoreCase("1vizn")) )
        {
        	ImageButton helpButton = (ImageButton)findViewById(R.id.HelpButton);
        	TextView helpButtonText = (TextView)findViewById(R.id.HelpButtonText);
        	if (helpButton != null)
            {
        		helpButton.setVisibility(View.GONE);
            }
        	if (helpButtonText != null)
            {
        		helpButtonText.setVisibility(View.GONE);
            }
        }

        // monthOfYear from the picker is 0-based like Calendar.MONTH, so it goes into _calendar
        // unchanged; updateLabel then derives the header, the grid and the event list from
        // _calendar.
        DatePickerDialog.OnDateSetListener newDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                _calendar.set(Calendar.YEAR, year);
                _calendar.set(Calendar.MONTH, monthOfYear);
                _calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        selectedDayMonthYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently held in _calendar.
                new DatePickerDialog(CalendarActivity.this, newDate,
                        _calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH),
                        _calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Sets the month name and year that printMonth treats as the current month; a GridCellAdapter
     * built afterwards replaces them with the real current month and year.
     */
    public void setThisMonthThisYear(String month, Integer year)
    {
        thisYear = year;
        thisMonth = month;
    }

    /**
     * Applies the date held in _calendar: it updates the header button, stores the selection,
     * rebuilds the grid for that month and loads that day's events.
     */
    private void updateLabel()
    {

        // Cleared so that only the cell drawn next for the selected date sets the position again.
        selectedDayPosition = null;
        SimpleDateFormat sdf = new SimpleDateFormat(dateTemplatePhone, mLocale);
        String monthDayYear = sdf.format(_calendar.getTime());
        selectedDayMonthYearButton.setText(Html.fromHtml(monthDayYear.replace(" ", " &sdot; ")).toString().toUpperCase(mLocale));


        // "Monday March 23 2015" splits into idx[1] = "March", idx[2] = "23" and idx[3] = "2015";
        // these positions hold only when the locale's weekday and month names contain no spaces.
        String[] idx = monthDayYear.split(" ");
        String theday, theyear, themonth;
        String s;
        s = idx[0];
        themonth = idx[1];
        theday = idx[2];
        theyear = idx[3];
        day = Integer.parseInt(theday);
        // getMonthInteger turns the month name back into its 1-based number, e.g. "March" into 3.
        month = adapter.getMonthInteger(themonth);
        year = Integer.parseInt(theyear);

        selectedMonth = themonth;
        selectedYear = year;
        selectedDay = day;

        // setGridCellAdapterToDate below builds a new adapter, whose constructor resets thisMonth
        // and thisYear to the real current month and year.
        setThisMonthThisYear(themonth, Integer.parseInt(theyear));

        // The tag has the form "March 23 2015", matching the month-day-year order used by the cell
        // tags.
        selectedDayMonthYearButton.setTag(themonth+" "+theday+" "+theyear);

        // The grid must be rebuilt here because the picked date can fall in another month than the
        // one shown.
        setGridCellAdapterToDate(month, year);
        adapter.notifyDataSetChanged();
        listView.invalidate();

        Date date = null;

        try
        {
            // SimpleDateFormat parses in the default time zone, so the result is midnight at the
            // start of that day.
            date = new SimpleDateFormat("MMM dd yyyy", mLocale).parse(themonth+" "+theday+" "+theyear);  // Mar 23 2015
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        long milliSeconds = date.getTime();

        getCalendarEvents(milliSeconds);
    }

    /**
     * Queries the event instances that overlap a 24-hour window starting at 01:00 on the given
     * day, sorted by start time, and replaces the contents of theList with one CalendarList per
     * instance.
     */
    private void getCalendarEvents(long milliSeconds)
    {

        // The cursor reads below take their column indexes from this order: 0 event_id, 1 begin, 2
        // title, 3 description, 4 end.
        String[] INSTANCE_PROJECTION = new String[]
                {
                "event_id",
                "begin",
                "title",
                "description",
                "end"
                };

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        // Only the hour is changed, so a midnight input gives a window from 01:00 that day to
        // 01:00 the next day, while an input taken from the current time keeps its minutes and
        // seconds.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        long startTime = calendar.getTimeInMillis();
        int dayThis = calendar.get(Calendar.DAY_OF_MONTH);

        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; it fits in an int before being added to
        // the long start time.
        long endTime  = calendar.getTimeInMillis() + (1000 * 60 * 60 * 24);

        calendar.setTimeInMillis(endTime);

        // Construct the query with the desired date range.

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range start and end in milliseconds as two appended path
        // segments, and the provider returns instances that overlap that range.
        ContentUris.appendId(builder, startTime);
        ContentUris.appendId(builder, endTime);

        Uri uri = builder.build();

        // Make the query.
        Cursor cur = getContentResolver().query(uri, INSTANCE_PROJECTION, null, null,
                "dtstart ASC");


        // The device's short date and time formats, which follow the user's settings, format each
        // event's begin time for the list.
        java.text.Format df = DateFormat.getDateFormat(this);
        java.text.Format tf = DateFormat.getTimeFormat(this);

        if (cur != null) {
            long eventID;
            // The list is emptied only when the query returns a cursor; on a null cursor the
            // previous day's events stay visible.
            theList.clear();

            while (cur.moveToNext())
            {
                eventID = cur.getLong(0);
                long begin = cur.getLong(1);
                String title = cur.getString(2);
                String notes = cur.getString(3);
                long tend = cur.getLong(4);

                calendar.setTimeInMillis(begin);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTimeInMillis(tend);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                // The item's date and time strings both come from the begin time; the end time
                // does not appear in the item.
                CalendarList calItem = new CalendarList(title, df.format(begin), tf.format(begin));
                calItem.setNotes(notes);
                theList.add(calItem);
            }
            cur.close();
            // Setting the same adapter again makes the list rebuild its rows from the refilled
            // theList.
            listView.setAdapter(listAdapter);
        }
        else
        {
            Log.e(LOG_TAG, "cur = null");
        }
    }

    /**
     * Counts event instances in the 24 hours starting exactly at milliSeconds (a cell's midnight,
     * not 01:00 as in getCalendarEvents) and memoizes the result per start time. A null cursor
     * stores 0, so that day is not queried again until onResume clears the cache.
     */
    private Integer getCalendarEventsNum(long milliSeconds)
    {
        if (!numEventsByDay.containsKey(milliSeconds))
        {
            String[] INSTANCE_PROJECTION = new String[] { "event_id"};

            // The product is computed as an int, 86,400,000, before the cast; it fits, so the
            // window is exactly one day.
            long endTime = milliSeconds + (long) (1000 * 60 * 60 * 24);

            // Construct the query with the desired date range.

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, milliSeconds);
            ContentUris.appendId(builder, endTime);

            Uri uri = builder.build();

            // Make the query.
            Cursor cur = getContentResolver().query(uri, INSTANCE_PROJECTION, null, null, "dtstart ASC");

            java.text.Format df = DateFormat.getDateFormat(this);
            java.text.Format tf = DateFormat.getTimeFormat(this);

            Integer eventCount = 0;

            if (cur != null)
            {
                while (cur.moveToNext()) {
                    eventCount++;
                }
                cur.close();
            }
            else
            {
                Log.e(LOG_TAG, "cur = null");
            }
            numEventsByDay.put(milliSeconds, eventCount);
        }

        return numEventsByDay.get(milliSeconds);

    }


    // Metadata for a single day cell of the calendar grid
    public class CalendarDayMetaData
    {
        /**
         * day is the day of month as text and month is the full month name in mLocale; getView may
         * overwrite dayColor when the selection changes, and the change stays in the list.
         */
        public String day;
        public BackgroundCalendarType dayColor;
        public String month;
        public String year;

        // Constructor
        CalendarDayMetaData(String day, BackgroundCalendarType dayColor, String month, String year)
        {
            this.day = day;
            this.month = month;
            this.year = year;

            this.dayColor = dayColor;
        }
    }

    /**
     * Holds one CalendarDayMetaData per cell for a 1-based month and year, built by printMonth as
     * previous-month filler days, the month's own days and next-month filler days up to a whole
     * number of weeks. getView styles each cell by its state and event count, and onClick handles
     * taps on cells.
     */
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener
    {
        private static final String tag = "GridCellAdapter";
        /**
         * Added when numbering the previous month's filler days so that the last filler cell
         * carries that month's final day.
         */
        private static final int DAY_OFFSET = 1;
        // Days in each month (non-leap year)
        private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        private final Context _context;

        private final List<CalendarDayMetaData> list;
        private final HashMap<String, Integer> eventsPerMonthMap;
        private int daysInMonth;
        private int currentDayOfMonth;
        private int currentWeekDay;
        private int currentSelectedDay;

        private Button gridcell;
        private TextView num_events_per_day;

        /**
         * Maps a 0-based month index to its full name in mLocale, e.g. 2 to "March" in English; an
         * index with no entry gives "". DateFormatSymbols.getMonths has a thirteenth entry, which
         * is empty for the Gregorian calendar.
         */
        private String getMonthAsString(int i)
        {
            DateFormatSymbols dfs = DateFormatSymbols.getInstance(mLocale);
            String[] dfsMonths = dfs.getMonths();

            Integer cmpmonth = 0;
            String convertedMonth = "";
            for (String m : dfsMonths)
            {
                if (i == cmpmonth)
                {
                    convertedMonth = m;
                    break;
                }
                cmpmonth++;
            }
            return convertedMonth;
        }
        /**
         * Takes a 0-based index and ignores leap years; printMonth adds February's extra day
         * itself.
         */
        private int getNumberOfDaysOfMonth(int i)
        {
            return daysOfMonth[i];
        }

        @Override
        public CalendarDayMetaData getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        // Constructors
        public GridCellAdapter(Context context, int textViewResourceId, int month, int year)
        {
            super();
            this._context = context;
            this.list = new ArrayList<CalendarDayMetaData>();

            // The order matters: selectedDay, selectedMonth and selectedYear are seeded with today
            // only if still null, and thisMonth and thisYear are set to today before printMonth
            // compares them with the displayed month. eventsPerMonthMap is assigned after
            // printMonth, so it is only ready once the cells exist.
            Calendar calendar = Calendar.getInstance();
            setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
            setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));

            if (selectedMonth == null)
            {
                selectedMonth = getMonthAsString(calendar.get(Calendar.MONTH));
            }

            if (selectedYear == null)
            {
                selectedYear = calendar.get(Calendar.YEAR);
            }
            setThisMonthThisYear(getMonthAsString(calendar.get(Calendar.MONTH)), calendar.get(Calendar.YEAR));

            printMonth(month, year);


            // Find Number of Events
            eventsPerMonthMap = findNumberOfEventsPerMonth(year, month);
        }

        /**
         * Fills list with the cells for the given 1-based month and year; it also writes
         * daysInMonth and overwrites the outer selectedMonth with the displayed month's name.
         */
        private void printMonth(int month, int year)
        {
            // The number of days to leave blank at
            // the start of this month.
            int trailingSpaces = 0;
            int daysInPrevMonth = 0;
            int prevMonth = 0;
            int prevYear = 0;
            int nextMonth = 0;
            int nextYear = 0;

            // Converted to the 0-based index used by the month table, getMonthAsString and
            // GregorianCalendar.
            int currentMonth = month - 1;
            selectedMonth = getMonthAsString(currentMonth);
            daysInMonth = getNumberOfDaysOfMonth(currentMonth);



            // Gregorian Calendar : MINUS 1, set to FIRST OF MONTH
            GregorianCalendar cal = new GregorianCalendar(year, currentMonth, 1);

            // Wraps the neighbouring months across the year boundary: for month 12 the previous
            // month is November of the same year and the next is January of year + 1; for month 1
            // the previous month is December of year - 1.
            if (currentMonth == 11)
            {
                prevMonth = currentMonth - 1;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 0;
                prevYear = year;
                nextYear = year + 1;
            }
            else if (currentMonth == 0)
            {
                prevMonth = 11;
                prevYear = year - 1;
                nextYear = year;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
                nextMonth = 1;
            }
            else
            {
                prevMonth = currentMonth - 1;
                nextMonth = currentMonth + 1;
                nextYear = year;
                prevYear = year;
                daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            }


            // Compute how much to leave before the first day of the
            // month.
            // DAY_OF_WEEK is 1 for Sunday, so a month starting on Sunday needs no blanks.
            trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;

            // month is still 1-based here, so 2 means February, which gets a 29th day in leap
            // years.
            if (cal.isLeapYear(cal.get(Calendar.YEAR)) && month == 2)
            {
                ++daysInMonth;
            }

            // Trailing Month days
            for (int i = 0; i < trailingSpaces; i++)
            {
                // For April 2015, the 1st is a Wednesday (DAY_OF_WEEK 4), giving 3 filler cells;
                // with 31 days in March, they hold 31 - 3 + 1 + i, i.e. 29, 30 and 31.
                CalendarDayMetaData metaData = new CalendarDayMetaData(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i), BackgroundCalendarType.dayNotThisMonth,
                        getMonthAsString(prevMonth), prevYear+"");
                list.add(metaData);
            }

            // Current Month Days
            for (int i = 1; i <= daysInMonth; i++)
            {
                // A cell is styled as today only when its number equals today's day of month and
                // the displayed month and year match the real current ones held in thisMonth and
                // thisYear.
                if (i == getCurrentDayOfMonth() && thisMonth.equals(selectedMonth) && thisYear.equals(selectedYear))
                {
                    CalendarDayMetaData metaData = new CalendarDayMetaData(i+"", BackgroundCalendarType.dayToday, getMonthAsString(currentMonth), year+"");
                    list.add(metaData);
                }
                else
                {
                    CalendarDayMetaData metaData = new CalendarDayMetaData(i+"", BackgroundCalendarType.dayThisMonthNotToday, getMonthAsString(currentMonth), year+"");
                    list.add(metaData);
                }
            }

            // Leading Month days
            for (int i = 0; i < list.size() % 7; i++)
            {
                // list.size() is re-read on each pass, so the loop keeps adding while i stays
                // below the growing remainder, which stops exactly when the size reaches a
                // multiple of 7. For April 2015, 3 + 30 = 33 cells (remainder 5) get 2 more,
                // reaching 35, and a size already divisible by 7 gets none.
                CalendarDayMetaData metaData = new CalendarDayMetaData((i + 1)+"", BackgroundCalendarType.dayNotThisMonth, getMonthAsString(nextMonth), nextYear+"");
                list.add(metaData);
            }
        }

        // Find the Days with Events
        private HashMap<String, Integer> findNumberOfEventsPerMonth(int year, int month)
        {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            // Currently always returns an empty map

            return map;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Binds one cell: it adjusts the stored style to the current selection, tags the button
         * with its date and position, looks up that day's event count, and picks the text colour
         * and background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            // Recycled rows are reused, so every property set below must be set on each call to
            // overwrite the previous cell's values.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate R.layout.screen_gridcell
                row = inflater.inflate(R.layout.screen_gridcell, parent, false);
            }

            gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
            // Every day button shares this adapter as its click listener, and onClick recovers the
            // cell from the tag set below.
            gridcell.setOnClickListener(this);

            // add some padding between cells
            int l = 2; // left padding
            int r = 2; // right padding
            int t = 2; // top padding
            int bt = 2; // bottom padding
            row.setPadding(l, t, r, bt);

            CalendarDayMetaData meta_data = list.get(position);
            // The first branch records this cell's index in selectedDayPosition and gives it the
            // dayToday style, so the selected day is drawn like today; the second gives the other
            // cells of the selected month and year the plain this-month style. The result is
            // written back to the metadata, so it persists on later redraws.
            if (selectedMonth == meta_data.month && selectedYear == Integer.parseInt(meta_data.year) && selectedDay == Integer.parseInt(meta_data.day))
            {
                selectedDayPosition = position;

                meta_data.dayColor = BackgroundCalendarType.dayToday;
            }
            else if (selectedMonth == meta_data.month && selectedYear == Integer.parseInt(meta_data.year))
            {
                meta_data.dayColor = BackgroundCalendarType.dayThisMonthNotToday;
            }
            list.set(position, meta_data);

            Integer num_events_per_day = 0;

            // Only this map feeds the per-cell count text, keyed by the day string; the background
            // choice below uses getCalendarEventsNum instead.
            if (!eventsPerMonthMap.isEmpty() && eventsPerMonthMap != null)
            {
                if (eventsPerMonthMap.containsKey(meta_data.day))
                {
                    this.num_events_per_day = (TextView) row.findViewById(R.id.num_events_per_day);
                    Integer numEvents = eventsPerMonthMap.get(meta_data.day);
                    if (!mIsPhone)
                        this.num_events_per_day.setText(numEvents.toString());
                }
            }

            // Set the Day GridCell
            gridcell.setText(meta_data.day);
            // The tag has the form "month day year position", e.g. "May 1 2015 33" for the first
            // next-month cell of April 2015; onClick splits it on spaces.
            gridcell.setTag(meta_data.month + " " + meta_data.day + " " + meta_data.year + " " + position);

            Date date = null;

            try
            {
                // DateFormat.parse(String) reads from the start and need not consume the whole
                // string, so the trailing position number is ignored and the result is that day's
                // midnight.
                date = new SimpleDateFormat("MMM dd yyyy", mLocale).parse(gridcell.getTag().toString());  // Mar 23 2015
            }
            catch (ParseException e)
            {
                e.printStackTrace();

                Log.d("language error: ","language error: " + e.getMessage());
            }
            long milliSeconds = date.getTime();

            // The count is cached per start time, so redrawing the grid queries the provider only
            // for days not yet seen since the last onResume.
            Integer eventsForThisDay = getCalendarEventsNum(milliSeconds);
            int background = BackgroundCalendarType.dayNotThisMonth.getResourceId();

            // Cells styled as today or selected keep the today background whatever their count;
            // cells of the selected month switch to the with-events background when the count is
            // above zero, and on phones days without events get their own text colour.
            switch (meta_data.dayColor)
            {
                case dayNotThisMonth:
                    gridcell.setTextColor(getResources().getColor(mIsPhone ? R.color.calendar_txt_day_not_this_month_phn : R.color.calendar_txt_day_not_this_month));
                    background = BackgroundCalendarType.dayNotThisMonth.getResourceId();
                    break;
                case dayThisMonthNotToday:
                case dayThisMonthWithEvents:
                    gridcell.setTextColor(getResources().getColor(mIsPhone ? R.color.calendar_txt_day_this_month_phn : R.color.calendar_txt_day_this_month));

                    if (eventsForThisDay > 0)
                    {
                        background = BackgroundCalendarType.dayThisMonthWithEvents.getResourceId();
                    } else {
                        background = BackgroundCalendarType.dayThisMonthNotToday.getResourceId();
                        if (mIsPhone)
                        {
                            gridcell.setTextColor(getResources().getColor(R.color.calendar_txt_day_this_month_no_events_phn));
                        }

                    }
                    break;
                case dayToday:
                    if (getString(R.string.app_name).equalsIgnoreCase("bsg"))
                    {
                        gridcell.setTextColor(Color.BLACK);
                    }
                    else{
                        gridcell.setTextColor(getResources().getColor(mIsPhone ? R.color.calendar_txt_today_phn : R.color.calendar_txt_today));
                    }
                    background  = BackgroundCalendarType.dayToday.getResourceId();
                    break;

            }
            gridcell.setBackgroundResource(background);

            return row;
        }

        /**
         * Handles a tap on a day cell: it updates the header and the selection fields, rebuilds
         * the grid when the month differs, and loads that day's events.
         */
        @Override
        public void onClick(View view)
        {
            String date_month_year = (String) view.getTag();
            // For the tag "May 1 2015 33": idx[0] is the month name, idx[1] the day, idx[2] the
            // year and idx[3] the cell position.
            String[] idx = date_month_year.split(" ");
            String theday, theyear, themonth;
            int pos;
            theday = idx[1];
            theyear = idx[2];
            themonth = idx[0];
            pos = Integer.parseInt(idx[3]);

            selectedDayPosition = pos;

            // getMonthInteger returns a 1-based month, hence cmpmonth - 1 wherever a 0-based month
            // is needed.
            Integer cmpmonth = getMonthInteger(themonth);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", mLocale);
            GregorianCalendar gc = new GregorianCalendar(Integer.parseInt(theyear), cmpmonth-1, Integer.parseInt(theday));

            String dayofweek = sdf.format(gc.getTime());

            selectedDayMonthYearButton.setText(Html.fromHtml(dayofweek + " &sdot; " +themonth +" &sdot; " + theday + " &sdot; " + theyear).toString().toUpperCase(mLocale));

            selectedMonth = getMonthAsString(cmpmonth-1);
            selectedYear = Integer.parseInt(theyear);
            selectedDay = Integer.parseInt(theday);

            currentSelectedDay = gc.get(Calendar.DATE);

            // When this check holds, the grid is rebuilt for the tapped cell's month, which moves
            // the display when a filler cell of a neighbouring month is tapped.
            if (selectedMonth != thisMonth || selectedYear != thisYear) setGridCellAdapterToDate(cmpmonth, Integer.parseInt(theyear));

            Date date = null;
            try
            {
                // Parsed like the tag in getView; the trailing position is ignored, and the
                // resulting midnight is passed to getCalendarEvents.
                date = new SimpleDateFormat("MMM dd yyyy", mLocale).parse(date_month_year);  // Mar 23 2015
            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            long milliSeconds = date.getTime();
            getCalendarEvents(milliSeconds);

            // The detail fields still show an event from the previous day's list, so they are
            // blanked once the list holds the new day's events.
            if (mIsPhone == false)
            {
                EditText resultText = (EditText) findViewById(R.id.calTitle);
                resultText.setText(" ");
                resultText = (EditText) findViewById(R.id.calTime);
                resultText.setText(" ");
                resultText = (EditText) findViewById(R.id.calNotes);
                resultText.setText(" ");
            }
        }
        /**
         * Returns the 1-based number of a full month name in mLocale by counting entries up to and
         * including the match, e.g. "March" gives 3; surrounding spaces in the input are trimmed.
         * A name with no match runs through the whole array and returns its length.
         */
        public Integer getMonthInteger(String month)
        {
            Integer cmpmonth = 0;
            DateFormatSymbols dfs = DateFormatSymbols.getInstance(mLocale);
            String[] dfsMonths = dfs.getMonths();

            for (String m : dfsMonths)
            {
                cmpmonth++;
                if (m.equals(month.trim()))
                {
                    break;
                }
            }
            return cmpmonth;
        }
        public int getCurrentDayOfMonth()
        {
            return currentDayOfMonth;
        }
        /**
         * The first adapter built also seeds the outer selectedDay with today's day of month.
         */
        private void setCurrentDayOfMonth(int currentDayOfMonth)
        {
            this.currentDayOfMonth = currentDayOfMonth;
            if (selectedDay == null)
            {
                selectedDay = currentDayOfMonth;
            }
        }
        public void setCurrentWeekDay(int currentWeekDay)
        {
            this.currentWeekDay = currentWeekDay;
        }
        public int getCurrentWeekDay()
        {
            return currentWeekDay;
        }
    }

    /**
     * Supplies the seven weekday labels shown above the grid, each one a freshly created TextView.
     */
    public class GridCellHeaderAdapter  extends BaseAdapter implements View.OnClickListener
    {
        private static final String tag = "GridCellHeaderAdapter";
        private final Context _context;
        private TextView weekDayTv;

        public GridCellHeaderAdapter(Context context)
        {
            super();
            this._context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            weekDayTv = new TextView(_context);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the label is 18sp.
            weekDayTv.setTextSize(2, 18);

            SimpleDateFormat sdf = new SimpleDateFormat("EEE", mLocale);
            // Position 0 maps to DAY_OF_WEEK 1 (Sunday) and 6 to Saturday, matching the
            // Sunday-first layout that printMonth uses for the grid.
            _tCalendar.set(Calendar.DAY_OF_WEEK, position + 1);

            String weekDay_ = sdf.format(_tCalendar.getTime());
            // A boolean resource chooses between capitalizing only the first letter and
            // lower-casing the whole name.
            if (getResources().getBoolean(R.bool.calendar_header_lowercase) == false)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(weekDay_);
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                weekDay_ = sb.toString();
            }
            else
            {
                weekDay_ = weekDay_.toLowerCase(mLocale);
            }

            weekDayTv.setText(weekDay_);
            weekDayTv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            if (mIsPhone)
            {
                weekDayTv.setTextColor(getResources().getColor(R.color.app_calendar_header_phn));
            }
            else
            {
                weekDayTv.setTextColor(getResources().getColor(R.color.app_calendar_header));
            }

            //Set Font to Futura
            if (getResources().getBoolean(R.bool.use_font_futura))
            {
                Typeface tf = Typeface.createFromAsset(_context.getAssets(), "fonts/FuturaStd-Book.ttf");
                weekDayTv.setTypeface(tf);
            }

            return weekDayTv;
        }

        /**
         * A fixed seven columns, one per weekday.
         */
        @Override
        public int getCount()
        {
            return 7;
        }

        @Override
        public Object getItem(int position)
        {
            return weekDays[position];
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public void onClick(View v)
        {
        }
    }

    /**
     * Replaces the grid's adapter with one built for the given 1-based month and year; the new
     * adapter's constructor also rewrites selectedMonth and thisMonth/thisYear.
     */
    private void setGridCellAdapterToDate(int month, int year)
    {
        adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
        // The outer fields must be qualified because the parameters shadow them; the arrow
        // handlers read them on the next tap.
        CalendarActivity.this.month = month;
        CalendarActivity.this.year = year;
        _calendar.set(Calendar.YEAR, year);
        _calendar.set(Calendar.MONTH, month - 1);
        // Keeps the day of month already in _calendar while moving it to the new month, so the
        // month label formats the displayed month.
        _calendar.set(year, month - 1, _calendar.get(Calendar.DAY_OF_MONTH));

        if (currentMonth != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(dateTemplate, mLocale);
            currentMonth.setText(sdf.format(_calendar.getTime()));
        }
        adapter.notifyDataSetChanged();
        calendarView.setAdapter(adapter);
    }

    /**
     * Handles the previous and next month arrows by stepping the 1-based month with wrap-around
     * across years, then rebuilding the grid.
     */
    @Override
    public void onClick(View v)
    {
        if (v == prevMonthBtn)
        {
            // Going back from January (1) gives December (12) of the previous year; going forward
            // from December below gives January of the next year.
            if (month <= 1)
            {
                month = 12;
                year--;
            }
            else
            {
                month--;
            }
            setGridCellAdapterToDate(month, year);
        }
        if (v == nextMonthBtn)
        {
            if (month > 11)
            {
                month = 1;
                year++;
            }
            else
            {
                month++;
            }
            setGridCellAdapterToDate(month, year);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * One event row of the list: title, formatted date and time strings, and notes, which default
     * to a single space when setNotes is never called.
     */
    private static class CalendarList
    {

        private String title = "";
        private String date = "";
        private String time = "";
        private String notes = " ";

        public CalendarList(String title, String date, String time)
        {
            super();
            this.title = title;
            this.date = date;
            this.time = time;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDate()
        {
            return date;
        }

        public String getTime()
        {
            return time;
        }

        public void setNotes(String notes)
        {
            this.notes = notes;
        }

        public String getNotes()
        {
            return notes;
        }

        @Override
        public String toString()
        {
            return title;
        }
    }


    /**
     * Renders each event row with its title only, reusing rows through a view holder and giving
     * the row at selected_position the selected colours.
     */
    private static class CalendarListArrayAdapter extends ArrayAdapter<CalendarList>
    {

        private LayoutInflater inflater;

        public CalendarListArrayAdapter(Context context, List<CalendarList> objects)
        {
            super(context, R.layout.simplerow2, R.id.rowTextView, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CalendarListViewHolder viewHolder;
            TextView textView;
            View view;
            CalendarList calItem = getItem(position);
            // A new row is inflated and its TextView stored in a holder tag, so recycled rows skip
            // the findViewById lookup.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.simplerow2, null);
                textView = (TextView) view.findViewById(R.id.rowTextView);
                viewHolder = new CalendarListViewHolder(textView);
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                viewHolder = (CalendarListViewHolder) convertView.getTag();
                textView = viewHolder.getTextView();
            }

            // Phones also show the title on a single line with an ellipsis at the end, fixed to a
            // width of 600 pixels and vertically centred.
            if (mIsPhone)
            {
                if ((selected_position != null) && (selected_position == position))
                {
                    view.setBackgroundResource(R.color.list_view_bg_phn_selected);
                    textView.setTextColor(Color.parseColor(getContext().getResources().getString(R.color.list_view_text_phn_selected)));
                }
                else
                {
                    view.setBackgroundResource(R.drawable.cal_event_list);
                    textView.setTextColor(Color.parseColor(getContext().getResources().getString(R.color.list_view_text_phn)));
                }
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setWidth(600);
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            else
            {
                if ((selected_position != null) && (selected_position == position))
                {
                    view.setBackgroundResource(R.color.list_view_bg_selected);
                    textView.setTextColor(Color.parseColor(getContext().getResources().getString(R.color.list_view_text_selected)));
                }
                else
                {
                    view.setBackgroundResource(R.color.list_view_bg);
                    textView.setTextColor(Color.parseColor(getContext().getResources().getString(R.color.list_view_text)));
                }
            }

            textView.setText(calItem.getTitle());
            return view;
        }
    }

    /**
     * Holds a row's TextView in the row's tag so it can be reused when the row is recycled.
     */
    private static class CalendarListViewHolder
    {

        private TextView textView;

        public CalendarListViewHolder(TextView textView)
        {
            this.textView = textView;
        }

        public TextView getTextView()
        {
            return textView;
        }
    }

    /**
     * Asks another app to create a calendar event, passing the begin and end times as extras in
     * milliseconds with an empty title.
     */
    private void calenderevent(Calendar begintime, Calendar endtime)
    {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", begintime.getTimeInMillis());
        // One hour (60 * 60 * 1000 ms) is added to the given end, so passing the same Calendar for
        // begin and end proposes a one-hour event.
        intent.putExtra("endTime", endtime.getTimeInMillis() + 60 * 60 * 1000);
        intent.putExtra("title", "");
        startActivityForResult(intent, 1587561);
    }

    /**
     * Gives an image button visual press feedback by tinting it while a finger is down.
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
            // Pressing applies a grey filter with alpha 155, and releasing sets alpha 0, which
            // leaves the icon looking untinted.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                this.imageButton.setColorFilter(Color.argb(155, 85, 85, 85));
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                this.imageButton.setColorFilter(Color.argb(0, 85, 85, 85));
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // fires.
            return false;
        }
    }
}
