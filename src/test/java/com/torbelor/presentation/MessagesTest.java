package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.Notification;
import com.torbelor.utils.CommonAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Trade alerts, fetching messages, reading/hiding/deleting them, push registration and receipt. */
public class MessagesTest extends AppHarness {

    private final Context app = RuntimeEnvironment.getApplication();

    @Override
    protected void writeData() throws IOException {
        write("messages.json", "[" + message(1, "First", "0", day(-3), "0000-00-00") + ","
                + message(2, "Second", "0", day(-2), "0000-00-00") + ","
                + message(3, "Gold alert", "1", day(-1), "0000-00-00") + ","
                + message(4, "Expired", "0", day(-9), day(-1)) + "]");
    }

    private static String message(int id, String title, String flag, String date, String expires) {
        return "{\"MessageID\":" + id + ",\"Title\":\"" + title + "\",\"Message\":\"Text of " + title + "\",\"Date\":\""
                + date + "\",\"Flag\":\"" + flag + "\",\"ExpirationDate\":\"" + expires + "\"}";
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private Notification stored(int id) {
        return OpenHelperManager.getHelper(app, DatabaseHelper.class).getNotificationDao().queryForId(id);
    }

    private HomeActivity openHomeAndFetch() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> CommonAPI.notificationsAsyncTask == null); // Home's listener clears it when the fetch is done
        return home;
    }

    private NotificationsActivity openMessages() {
        signIn();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> list(screen).getCount() == 2);
        return screen;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.notifications_list_view);
    }

    private static void tap(android.app.Activity a, int position) {
        list(a).performItemClick(null, position, 0);
    }

    private static String shownTitle(Activity a) {
        return ((TextView) a.findViewById(R.id.notification_title)).getText().toString();
    }

    @Test
    public void tradeAlertsButtonListsTheFlaggedMessages() {
        HomeActivity home = openHomeAndFetch();
        home.findViewById(R.id.MoreProjectButton).performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationsTradeAlertActivity.class.getName(), next.getComponent().getClassName());
        NotificationsTradeAlertActivity alerts = Robolectric.buildActivity(NotificationsTradeAlertActivity.class, next).setup().get();
        assertEquals(1, list(alerts).getCount());
        assertEquals("Gold alert", shownTitle(alerts));
    }

    @Test
    public void fetchStoresTheMessagesAndCountsUnreadPerKindOnHomesBalloons() {
        HomeActivity home = openHomeAndFetch();

        assertEquals("Second", stored(2).getTitle());
        assertEquals("1", stored(3).getFlag());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("unread_count", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("unread_typetwo_count", -1));
        assertEquals("2", ((Button) home.findViewById(R.id.NotificationsCircle)).getText().toString());
        assertEquals("1", ((Button) home.findViewById(R.id.NotificationsTypeTwoCircle)).getText().toString());
    }

    @Test
    public void expiredMessageIsDropped() {
        openHomeAndFetch();

        assertNull(stored(4));
    }

    @Test
    public void tapMarksReadHideShowAndDelete() {
        NotificationsActivity screen = openMessages();
        screen.findViewById(R.id.HideReadButton).performClick();
        assertEquals("Second", shownTitle(screen)); // the refreshed unread list is newest first too
        screen.findViewById(R.id.ShowReadButton).performClick();
        tap(screen, 1); // newest first

        assertEquals("First", shownTitle(screen));
        assertFalse(stored(1).isUnread());
        assertTrue(stored(2).isUnread());
        screen.findViewById(R.id.HideReadButton).performClick();
        assertEquals(1, list(screen).getCount());
        assertEquals("Second", shownTitle(screen));

        screen.findViewById(R.id.DeleteButton).performClick();
        assertTrue(stored(2).isDeletedLocally());
        assertFalse(stored(1).isDeletedLocally());
        screen.findViewById(R.id.ShowReadButton).performClick();
        assertEquals(1, list(screen).getCount());
    }

    @Test
    public void whileReadAreHiddenMarkAndDeleteActOnTheTappedMessage() {
        NotificationsActivity screen = openMessages();
        tap(screen, 0);
        screen.findViewById(R.id.HideReadButton).performClick();
        tap(screen, 0);

        assertEquals("First", shownTitle(screen));
        assertFalse(stored(1).isUnread());
        screen.findViewById(R.id.DeleteButton).performClick();
        assertTrue(stored(1).isDeletedLocally());
        assertFalse(stored(2).isDeletedLocally());
    }

    @Test
    public void deleteOnAnEmptyListDoesNothing() {
        NotificationsActivity screen = openMessages();
        tap(screen, 0);
        tap(screen, 1);
        screen.findViewById(R.id.HideReadButton).performClick();   // nothing unread is left
        screen.findViewById(R.id.DeleteButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(0, list(screen).getCount());
        assertFalse(stored(1).isDeletedLocally() || stored(2).isDeletedLocally());

        NotificationsTradeAlertActivity alerts = Robolectric.buildActivity(NotificationsTradeAlertActivity.class).setup().get();
        alerts.findViewById(R.id.DeleteButton).performClick();   // the only alert
        alerts.findViewById(R.id.DeleteButton).performClick();
        assertFalse(alerts.isFinishing());
        assertEquals(0, list(alerts).getCount());
    }

    @Test
    public void homeRegistersTheDeviceForPush() {
        GCMIntentService.token = null;
        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        runStartedServices();
        home.pause().resume(); // back on Home: the id GCM gave is the token now
        runStartedServices();

        waitFor(() -> !backend.pushTokens(7).isEmpty());
        assertEquals(List.of(GCMRegistrar.getRegistrationId(app)), backend.pushTokens(7));
    }

    @Test
    public void pushMessageRefreshesAndNotifiesOpeningMessages() {
        signIn();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "New trade alert"));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1 && stored(3) != null);
        android.app.Notification n = shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
        assertEquals("Received: New trade alert", shadowOf(n).getContentText().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), opens.getComponent().getClassName());
    }
}
