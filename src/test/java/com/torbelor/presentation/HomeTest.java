package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.UsageStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class HomeTest extends AppHarness {

    /**
     * Signs in before the activity is built, so it starts with a stored user.
     */
    private HomeActivity home() {
        signIn();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Returns null when the click started nothing.
     */
    private static Intent clickAndGetStarted(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void logOutForgetsTheUserAndOpensLogin() {
        Intent next = clickAndGetStarted(home(), R.id.LogoutButton);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .contains(LoginActivity.USER_ID));
    }

    @Test
    public void menuButtonOpensAndClosesTheSlidingMenu() {
        HomeActivity home = home();
        home.findViewById(R.id.menuButton).performClick();
        // Advances the main looper a second so the menu's posted and delayed work runs before the
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.getFragmentManager().findFragmentById(R.id.flMenuContainer) instanceof FragmentMenu);
        // The trading button lives in the menu fragment, so it is only reachable while the menu is
        // open.
        Intent trading = clickAndGetStarted(home, R.id.TradingButton);
        assertEquals(WebActivity.class.getName(), trading.getComponent().getClassName());

        home.findViewById(R.id.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(home.getFragmentManager().findFragmentById(R.id.flMenuContainer));
    }

    @Test
    public void portalButtonsOpenTheSignedOnPagesInTheWebView() {
        HomeActivity home = home();
        Intent events = clickAndGetStarted(home, R.id.EventsButton);
        assertEquals(WebActivity.class.getName(), events.getComponent().getClassName());
        // Portal links get the SSO token (tok7) and the username (ann) as query parameters.
        assertEquals(home.getString(R.string.web_link_slidemenu_button1) + "?key=tok7&userId=ann",
                events.getExtras().getString("url"));

        assertEquals(home.getString(R.string.web_link_payhub) + "?key=tok7&userId=ann",
                clickAndGetStarted(home, R.id.PayHubButton).getExtras().getString("url"));

        // WebActivity must load exactly the "url" extra it was started with.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, events).setup().get();
        assertEquals(events.getExtras().getString("url"),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void taxbotButtonStartsThePartnerAppOrSaysItIsMissing() {
        HomeActivity home = home();
        // Without the partner app nothing starts; a dialog is shown instead.
        assertNull(clickAndGetStarted(home, R.id.CommerceButton));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Taxbot App Not Found", shadowOf(alert).getTitle().toString());

        // the device's part: the partner app is installed
        PackageInfo taxbot = new PackageInfo();
        taxbot.packageName = "com.taxbot";
        taxbot.activities = new ActivityInfo[] {new ActivityInfo()};
        taxbot.activities[0].packageName = "com.taxbot";
        taxbot.activities[0].name = "com.taxbot.Main";
        shadowOf(home.getPackageManager()).installPackage(taxbot);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.taxbot");
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launcher, resolve(taxbot.activities[0]));
        assertEquals("com.taxbot", clickAndGetStarted(home, R.id.CommerceButton).getComponent().getPackageName());
    }

    @Test
    public void getTouchpointOpensTheStoreAppOrElseItsWebPage() {
        HomeActivity home = home();
        // With this on, starting an intent nothing resolves throws, so the market link fails and
        // the web page is opened instead.
        shadowOf(home.getApplication()).checkActivities(true);   // the device has no store app
        Intent page = clickAndGetStarted(home, R.id.GetTouchpointButton);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertTrue(url.startsWith("http://play.google.com/store/apps/details?id="));

        // the device's part: a store app takes market: links
        ActivityInfo store = new ActivityInfo();
        store.packageName = "com.android.vending";
        store.name = "com.android.vending.AssetBrowserActivity";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("http://play.google.com/store/apps/", "market://")));
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, resolve(store));
        Intent opened = clickAndGetStarted(home, R.id.GetTouchpointButton);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
    }

    private static android.content.pm.ResolveInfo resolve(ActivityInfo activity) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = activity;
        return info;
    }

    @Test
    public void inactiveUserIsSentBackToLogin() throws Exception {
        // The backend is restarted so it serves Ann as inactive; "]" closes the user array.
        backend.stop();
        write("users.json", USER.replace("\"active\"", "\"inactive\"") + "]");
        backend = new com.torbelor.backend.BackendServer(data);
        backend.start();
        HomeActivity home = home();
        // Home closes itself once it learns the user is inactive.
        waitFor(home::isFinishing);

        assertEquals(LoginActivity.class.getName(), shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains(LoginActivity.USER_ID));
    }

    @Test
    public void returningFromTheBackgroundLogsAppActive() throws Exception {
        signIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().stop();
        // The activity stays stopped for real time before it comes back.
        Thread.sleep(2500);
        controller.restart().start().resume();

        List<UsageStats> stats = OpenHelperManager.getHelper(controller.get(), DatabaseHelper.class).getUsageStatsRuntimeDao()
                .queryForEq("action", CCUsageStatsManager.UsageStatAction.US_AppActiveAction.ordinal());
        // One row in all across the first start and the return.
        assertEquals(1, stats.size());
    }
}
