package com.torbelor.presentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.Banner;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.tickerview.TickerSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsSocialCalendarTest extends AppHarness {

    /** The host's part: the device calendar's instances, as the calendar provider serves them (one event today at noon). */
    public static class DeviceCalendar extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> range = uri.getPathSegments();   // instances/when/<begin>/<end>
            Calendar noon = Calendar.getInstance();
            noon.set(Calendar.HOUR_OF_DAY, 12);
            long begin = noon.getTimeInMillis();
            MatrixCursor c = new MatrixCursor(projection);
            if (Long.parseLong(range.get(2)) <= begin && begin < Long.parseLong(range.get(3))) {
                MatrixCursor.RowBuilder row = c.newRow();
                row.add("event_id", 5).add("begin", begin).add("end", begin + 3600000).add("title", "Team call")
                        .add("description", "Dial in");
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The host's part: a surface that hands the app a canvas and records the text drawn on it. */
    @Implements(SurfaceView.class)
    public static class HostSurface extends ShadowSurfaceView {
        static final List<String> drawn = new CopyOnWriteArrayList<>();
        private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Override
    protected void writeData() throws IOException {
        write("banners.json", "[" + banner(1, "Spring sale", "2099-01-01", "0000-00-00") + ","
                + banner(2, "Old news", "2099-01-01", "2021-02-01") + "," + banner(3, "Last year", "2021-01-01", "0000-00-00") + "]");
    }

    private static String banner(int id, String text, String expires, String deleted) {
        return "{\"id\":" + id + ",\"bannerText\":\"" + text + "\",\"url\":\"http://localhost:8089/b" + id
                + "\",\"startDate\":\"2020-01-01\",\"expirationDate\":\"" + expires + "\",\"deletedDate\":\"" + deleted + "\"}";
    }

    private static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the Home button with this id and opens the screen it starts. */
    private static <T extends Activity> T openFromHome(int button, Class<T> screen) {
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(button).performClick();
        return open(screen, shadowOf(home).getNextStartedActivity());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void saveStoresTheAccountAndUploadsIt() {
        signIn();
        AccountActivity a = openFromHome(R.id.AccountButton, AccountActivity.class);
        assertEquals("Ann", text(a, R.id.firstname));
        type(a, R.id.firstname, "Anna");
        type(a, R.id.mobile, "555-0100");
        type(a, R.id.myTwitterEditText, "twitter.com/anna");
        a.findViewById(R.id.SaveButton).performClick();

        assertEquals(1, db().getUserDao().queryForId(7).getSyncStatus().intValue());
        waitFor(() -> backend.user("ann").has("twitterURL") && backend.user("ann").has("enrollmentURL"));
        assertEquals("Anna", backend.user("ann").get("firstName").getAsString());
        assertEquals("555-0100", backend.user("ann").get("phone").getAsString());
        assertEquals("twitter.com/anna", backend.user("ann").get("twitterURL").getAsString());
        assertEquals("Anna", db().getUserDao().queryForId(7).getFirstName());

        a.findViewById(R.id.DeleteButton).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", text(a, R.id.firstname));
        assertEquals("", text(a, R.id.myTwitterEditText));
    }

    @Test
    public void setMyLinkButtonStoresTheUrl() {
        signIn();
        AccountActivity a = open(AccountActivity.class, null);
        type(a, R.id.myFacebookEditText, "facebook.com/ann.lee");
        a.findViewById(R.id.setMyFacebookButton).performClick();
        assertEquals("facebook.com/ann.lee", db().getUserDao().queryForId(7).getFacebookURL());
    }

    @Test
    public void changeLanguageSetsThePreferenceAndTheLocale() {
        signIn();
        AccountActivity a = open(AccountActivity.class, null);
        a.findViewById(R.id.ChangeLanguageButton).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, choices.getCount());
        assertEquals("Spanish", choices.getItemAtPosition(1));
        shadowOf(choices).performItemClick(1);
        confirm(AlertDialog.BUTTON_POSITIVE);

        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(a).getString("LANG", ""));
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals(AccountActivity.class.getName(), next(a).getComponent().getClassName());

        // LanguagesActivity's buttons do the same, and Home applies the language
        LanguagesActivity languages = open(LanguagesActivity.class, null);
        languages.findViewById(R.id.buttonEN).performClick();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(a).getString("LANG", ""));
        open(HomeActivity.class, next(languages));
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void socialPagesOpenInTheWebView() {
        signIn();
        User ann = db().getUserDao().queryForId(7);
        ann.setFacebookURL("facebook.com/ann.lee");
        db().getUserDao().update(ann);
        SocialActivity social = openFromHome(R.id.SocialButton, SocialActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirm(AlertDialog.BUTTON_POSITIVE);   // "don't show again"

        social.findViewById(R.id.facebookBtn).performClick();
        WebActivity web = open(WebActivity.class, next(social));
        assertEquals(social.getString(R.string.web_link_social_facebook),
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        social.findViewById(R.id.myFacebookButton).performClick();
        assertEquals("http://facebook.com/ann.lee", next(social).getStringExtra("url"));

        ShadowAlertDialog.reset();
        open(SocialActivity.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SocialActivityVersion2 second = open(SocialActivityVersion2.class, null);
        second.findViewById(R.id.myFacebookButton).performClick();
        assertEquals(Uri.parse("facebook.com/ann.lee"), next(second).getData());
    }

    @Test
    public void calendarShowsTheMonthAndTheDaysEvents() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        signIn();
        CalendarActivity c = openFromHome(R.id.CalendarButton, CalendarActivity.class);
        ListView events = c.findViewById(R.id.contact_listview);
        assertEquals(1, events.getCount());
        assertEquals("Team call", events.getItemAtPosition(0).toString());

        Calendar day = Calendar.getInstance();
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        assertEquals(month.format(day.getTime()), text(c, R.id.currentMonth));
        int today = day.get(Calendar.DAY_OF_MONTH);
        dayCell(c, today == 1 ? 2 : 1).performClick();
        assertEquals(0, events.getCount());
        dayCell(c, today).performClick();
        assertEquals(1, events.getCount());

        c.findViewById(R.id.nextMonth).performClick();
        day.add(Calendar.MONTH, 1);
        assertEquals(month.format(day.getTime()), text(c, R.id.currentMonth));
        c.findViewById(R.id.prevMonth).performClick();
        c.findViewById(R.id.prevMonth).performClick();
        day.add(Calendar.MONTH, -2);
        assertEquals(month.format(day.getTime()), text(c, R.id.currentMonth));

        c.findViewById(R.id.days_events).performClick();
        Intent newEvent = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, newEvent.getAction());
        assertEquals("vnd.android.cursor.item/event", newEvent.getType());

        shadowOf(getMainLooper()).idle();
        shadowOf(events).performItemClick(0);
        CalendarDetailActivity detail = open(CalendarDetailActivity.class, next(c));
        assertEquals("Team call", text(detail, R.id.calTitle));
        assertEquals("Dial in", text(detail, R.id.calNotes));
    }

    /** The grid's button for a day of the month shown. */
    private static Button dayCell(CalendarActivity c, int dayOfMonth) {
        GridView grid = c.findViewById(R.id.calendar);
        String prefix = new SimpleDateFormat("MMMM", Locale.getDefault()).format(new java.util.Date()) + " " + dayOfMonth + " ";
        for (int i = 0; i < grid.getCount(); i++) {
            Button cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.calendar_day_gridcell);
            if (cell.getTag().toString().startsWith(prefix)) {
                return cell;
            }
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }

    /** The host's part: creates the ticker's surface, with its size. */
    private static TickerSurfaceView showTicker(Activity a) {
        TickerSurfaceView ticker = a.findViewById(R.id.tickerSurfaceView);
        SurfaceHolder holder = ticker.getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, ticker.getWidth(), ticker.getHeight());
        }
        return ticker;
    }

    private static void hideTicker(TickerSurfaceView ticker) {
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) ticker.getHolder()).getCallbacks()) {
            callback.surfaceDestroyed(ticker.getHolder());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HostSurface.class)
    public void bannerTickerShowsTheBackendsBannersAndOpensATappedOne() {
        HostSurface.drawn.clear();
        signIn();
        HomeActivity home = open(HomeActivity.class, null);
        runStartedServices();
        waitFor(() -> db().getBannerDao().countOf() > 0);
        assertEquals(1, db().getBannerDao().countOf());

        TickerSurfaceView ticker = showTicker(home);
        // a person taps the ticker's right end while the text passes
        waitFor(() -> {
            long t = SystemClock.uptimeMillis();
            ticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ticker.getWidth() - 10, ticker.getHeight() / 2f, 0));
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        hideTicker(ticker);
        assertEquals(Uri.parse("http://localhost:8089/b1"), next(home).getData());
        assertTrue(HostSurface.drawn.contains("Spring sale  |"));
        assertFalse(HostSurface.drawn.contains("Old news  |"));
        assertFalse(HostSurface.drawn.contains("Last year  |"));
    }

    @Test
    @Config(shadows = HostSurface.class)
    public void aStoredBannerThatHasExpiredIsLeftOut() {
        HostSurface.drawn.clear();
        signIn();
        for (String[] b : new String[][] {{"1", "Spring sale", "2099-01-01"}, {"3", "Last year", "2021-01-01"}}) {
            Banner banner = new Banner();
            banner.setBannerID(b[0]);
            banner.setBannerText(b[1]);
            banner.setExpirationDate(b[2]);
            db().getBannerDao().create(banner);
        }
        TickerSurfaceView ticker = showTicker(open(SocialActivity.class, null));
        waitFor(() -> HostSurface.drawn.contains("Spring sale  |"));
        hideTicker(ticker);
        assertFalse(HostSurface.drawn.contains("Last year  |"));
    }
}
