package com.torbelor.presentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Account editing, language switching, social links, the device calendar and the banner ticker.
 */
public class SettingsSocialCalendarTest extends AppHarness {

    /** The host's part: the device calendar's instances (one event, today at noon). */
    public static class DeviceCalendar extends HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The path is instances/when/<begin>/<end>, so segment 2 is the range start and
            // segment 3 its end, both in milliseconds.
            List<String> range = uri.getPathSegments();   // instances/when/<begin>/<end>
            Calendar noon = Calendar.getInstance();
            // Only the hour is set, and minutes and seconds stay as now, so t lies in today's 12
            // o'clock hour.
            noon.set(Calendar.HOUR_OF_DAY, 12);
            long t = noon.getTimeInMillis();
            // The cursor's columns are the projection, and MatrixCursor drops values for columns
            // the app did not ask for.
            MatrixCursor c = new MatrixCursor(projection);
            // The event is returned only when t falls in [begin, end). A range that leaves out
            // today gets an empty cursor.
            if (Long.parseLong(range.get(2)) <= t && t < Long.parseLong(range.get(3))) {
                // 3600000 ms makes the event one hour long.
                c.newRow().add("event_id", 5).add("begin", t).add("end", t + 3600000).add("title", "Team call")
                        .add("description", "Dial in");
            }
            return c;
        }
    }

    /** The host's part: a surface that gives the app a canvas, recording the text drawn on it. */
    @Implements(SurfaceView.class)
    public static class HostSurface extends ShadowSurfaceView {
        /**
         * The ticker draws off the test thread, hence a thread-safe list. It is static, so each
         * test clears it first.
         */
        static final List<String> drawn = new CopyOnWriteArrayList<>();
        /**
         * drawText only records the text, while other drawing still lands on the 400x60 bitmap.
         */
        private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        /**
         * Every lockCanvas hands back the same recording canvas.
         */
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
        // Banner 1 is live. Banner 2 has a deleted date and banner 3 expired in 2021, so the fetch
        // should keep only banner 1.
        write("banners.json", "[" + banner(1, "Spring sale", "2099-01-01", "0000-00-00")
                + "," + banner(2, "Old news", "2099-01-01", "2021-02-01") + "," + banner(3, "Last year", "2021-01-01", "") + "]");
    }

    private static String banner(int id, String text, String expires, String deleted) {
        // %1$d reuses the id in the url (id 1 gives .../b1). Single quotes become double quotes
        // afterwards, so text must not contain an apostrophe.
        return String.format("{id:%d,bannerText:'%s',url:'http://localhost:8089/b%1$d',startDate:'2020-01-01',"
                + "expirationDate:'%s',deletedDate:'%s'}", id, text, expires, deleted).replace('\'', '"');
    }

    private static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the Home button and opens the screen it starts. */
    private static <T extends Activity> T openFromHome(int button, Class<T> screen) {
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(button).performClick();
        return open(screen, next(home));
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs the work the dialog button posts to the main thread.
     */
    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String stored(String field) {
        // Null while the backend user lacks the field, which lets tests wait for an upload.
        return backend.user("ann").has(field) ? backend.user("ann").get(field).getAsString() : null;
    }

    @Test
    public void saveStoresTheAccountAndUploadsIt() {
        signIn();
        AccountActivity a = openFromHome(R.id.AccountButton, AccountActivity.class);
        assertEquals("Ann", text(a, R.id.firstname));
        type(a, R.id.firstname, "Anna");
        type(a, R.id.myTwitterEditText, "twitter.com/anna");
        a.findViewById(R.id.SaveButton).performClick();

        // The local row is checked right after the click.
        assertEquals(1, db().getUserDao().queryForId(7).getSyncStatus().intValue());
        // The upload is asynchronous, so the test waits for both fields before reading them.
        waitFor(() -> stored("twitterURL") != null && stored("enrollmentURL") != null);
        assertEquals("Anna", stored("firstName"));
        assertEquals("twitter.com/anna", stored("twitterURL"));

        a.findViewById(R.id.DeleteButton).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", text(a, R.id.firstname));
    }

    @Test
    public void setMyLinkButtonStoresTheUrl() {
        signIn();
        AccountActivity a = open(AccountActivity.class, null);
        type(a, R.id.myFacebookEditText, "facebook.com/ann.lee");
        a.findViewById(R.id.setMyFacebookButton).performClick();
        assertEquals("facebook.com/ann.lee", db().getUserDao().queryForId(7).getFacebookURL());
    }

    /** Picks a language in the Change Language dialog as a person would, and opens the restarted screen. */
    private static AccountActivity pickLanguage(AccountActivity a, int choice) {
        a.findViewById(R.id.ChangeLanguageButton).performClick();
        // Position 0 is English and 1 is Spanish, as the language test asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(choice);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Picking a language restarts AccountActivity, and the new instance built from that intent
        // shows the new locale.
        Intent restart = next(a);
        assertEquals(AccountActivity.class.getName(), restart.getComponent().getClassName());
        return open(AccountActivity.class, restart);
    }

    /** Home with its sliding menu open: the texts of both. */
    private static List<String> homeTexts() {
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.menuButton).performClick();
        // One second lets the sliding menu finish opening, so its items are in the view tree.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        texts(home.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Collects texts depth first. Buttons count as well, being TextViews.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The loop condition also stops at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void changeLanguageShowsTheAppInSpanishAndBackInEnglish() {
        signIn();
        AccountActivity a = open(AccountActivity.class, null);
        a.findViewById(R.id.ChangeLanguageButton).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, choices.getCount());
        assertEquals("Spanish", choices.getItemAtPosition(1));
        // Dismissed so the dialog pickLanguage opens is the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        AccountActivity spanish = pickLanguage(a, 1);
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(a).getString("LANG", ""));
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("Idioma", text(spanish, R.id.ChangeLanguageButtonText));
        assertEquals("Nombre", ((EditText) spanish.findViewById(R.id.firstname)).getHint().toString());
        // Home and its sliding menu (the Training button and the menu's Contacts item)
        assertTrue(homeTexts().containsAll(List.of("Capacitación", "Contactos", "Cerrar sesión")));

        AccountActivity english = pickLanguage(spanish, 0);
        assertEquals("Language", text(english, R.id.ChangeLanguageButtonText));
        assertTrue(homeTexts().containsAll(List.of("Training", "Contacts", "Log out")));

        // LanguagesActivity's buttons do the same
        LanguagesActivity languages = open(LanguagesActivity.class, null);
        languages.findViewById(R.id.buttonES).performClick();
        open(HomeActivity.class, next(languages));
        assertEquals("es", Locale.getDefault().getLanguage());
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
        WebView page = open(WebActivity.class, next(social)).findViewById(R.id.webview);
        assertEquals(social.getString(R.string.web_link_social_facebook), shadowOf(page).getLastLoadedUrl());
        social.findViewById(R.id.myFacebookButton).performClick();
        assertEquals("http://facebook.com/ann.lee", next(social).getStringExtra("url"));

        // Reset so the null check sees only dialogs shown from here on. Having chosen "don't show
        // again", a new SocialActivity must not show it.
        ShadowAlertDialog.reset();
        open(SocialActivity.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SocialActivityVersion2 second = open(SocialActivityVersion2.class, null);
        second.findViewById(R.id.myFacebookButton).performClick();
        // This variant passes the stored link as the intent data, with no scheme added.
        assertEquals(Uri.parse("facebook.com/ann.lee"), next(second).getData());
    }

    @Test
    public void calendarShowsTheMonthAndTheDaysEvents() {
        // Registered before the screen opens so its first query reaches this provider.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        signIn();
        CalendarActivity c = openFromHome(R.id.CalendarButton, CalendarActivity.class);
        ListView events = c.findViewById(R.id.contact_listview);
        assertEquals(1, events.getCount());
        assertEquals("Team call", events.getItemAtPosition(0).toString());
        // At least 28 cells, the length of the shortest month.
        assertTrue(((GridView) c.findViewById(R.id.calendar)).getCount() >= 28);

        Calendar month = Calendar.getInstance();
        c.findViewById(R.id.nextMonth).performClick();
        month.add(Calendar.MONTH, 1);
        // Full month name then year in the default locale. %< reuses the same argument.
        assertEquals(String.format("%tB %<tY", month), text(c, R.id.currentMonth));
        c.findViewById(R.id.prevMonth).performClick();
        c.findViewById(R.id.prevMonth).performClick();
        // One month forward and two back lands one month before the current one.
        month.add(Calendar.MONTH, -2);
        assertEquals(String.format("%tB %<tY", month), text(c, R.id.currentMonth));

        c.findViewById(R.id.days_events).performClick();
        Intent newEvent = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, newEvent.getAction());
        assertEquals("vnd.android.cursor.item/event", newEvent.getType());

        // Idled so the event list is filled before the click.
        shadowOf(getMainLooper()).idle();
        shadowOf(events).performItemClick(0);
        CalendarDetailActivity detail = open(CalendarDetailActivity.class, next(c));
        assertEquals("Team call", text(detail, R.id.calTitle));
        assertEquals("Dial in", text(detail, R.id.calNotes));
        // The detail date is today as weekday, short month, two-digit day and year.
        assertEquals(String.format("%tA, %<tb %<td, %<tY", Calendar.getInstance()), text(detail, R.id.calDate));
    }

    /** The host's part: creates the ticker's surface with its size (stop: destroys it). */
    private static TickerSurfaceView surface(Activity a, boolean stop) {
        TickerSurfaceView ticker = a.findViewById(R.id.tickerSurfaceView);
        SurfaceHolder holder = ticker.getHolder();
        // Calls each registered callback the way the system does when a surface appears or goes.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            if (stop) {
                callback.surfaceDestroyed(holder);
            } else {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, ticker.getWidth(), ticker.getHeight());
            }
        }
        return ticker;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HostSurface.class)
    public void bannerTickerShowsTheBackendsBannersAndOpensATappedOne() {
        // The drawn list is static, so texts from earlier tests are cleared.
        HostSurface.drawn.clear();
        signIn();
        HomeActivity home = open(HomeActivity.class, null);
        runStartedServices();
        waitFor(() -> db().getBannerDao().countOf() > 0);
        assertEquals(1, db().getBannerDao().countOf());   // the deleted and the expired one are not kept

        TickerSurfaceView ticker = surface(home, false);
        // a person taps the ticker's right end while the text passes
        waitFor(() -> {
            long t = SystemClock.uptimeMillis();
            ticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ticker.getWidth() - 10, ticker.getHeight() / 2f, 0));
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        surface(home, true);
        assertEquals(Uri.parse("http://localhost:8089/b1"), next(home).getData());
        // Each banner is drawn as its text followed by "  |".
        assertTrue(HostSurface.drawn.contains("Spring sale  |"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HostSurface.class)
    public void aStoredBannerThatHasExpiredIsLeftOut() {
        HostSurface.drawn.clear();
        signIn();
        // Stored straight into the database, without a fetch. Banner 2 expired in 2021.
        for (String[] b : new String[][] {{"1", "Spring sale", "2099-01-01"}, {"2", "Last year", "2021-01-01"},
                {"3", "Summer fair", "2099-01-01"}}) {
            Banner banner = new Banner();
            banner.setBannerID(b[0]);
            banner.setBannerText(b[1]);
            banner.setExpirationDate(b[2]);
            db().getBannerDao().create(banner);
        }
        SocialActivity social = open(SocialActivity.class, null);
        surface(social, false);
        // the banner after "Spring sale" in the ticker's queue
        waitFor(() -> HostSurface.drawn.stream().anyMatch(text -> !text.startsWith("Spring")));
        surface(social, true);
        assertFalse(HostSurface.drawn.contains("Last year  |"));
    }
}
