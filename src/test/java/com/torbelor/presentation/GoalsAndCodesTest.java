package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CCUsageStatsManager;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.UsageStats;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GoalsAndCodesTest extends AppHarness {

    /**
     * Formatted once when the class loads, so every seeded usage row carries the time the tests
     * run rather than a fixed date.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    @Override
    protected void writeData() throws IOException {
        // USER is a JSON array without its closing bracket, so Bob is appended before the bracket.
        // Ann gains group 7 and a goal of 5 for action 9; Bob's goal for it is 4.
        write("users.json", USER.replace("\"groupIDs\":\"1\"", "\"groupIDs\":\"1,7\",\"goals\":{\"9\":5}")
                + ",{userID:8,username:'bob',password:'x',status:'active',primaryGroupID:1,firstName:'Bob',lastName:'Ray',goals:{'9':4}}]");
        // Action 9 counts: Ann (7) has one row and Bob (8) has two. The leaderboard and goal
        // checks below are built on these counts.
        write("tables/Usage_Stats.json", "[{id:1,userID:7,action:9,item_key:4,start_time:'" + NOW + "'},"
                + "{id:2,userID:8,action:9,item_key:4,start_time:'" + NOW + "'},{id:3,userID:8,action:9,item_key:5,start_time:'" + NOW + "'}]");
        // The contact has localContactID 1; the shared-code row must carry that value back.
        write("tables/Contacts.json", "[{id:1,localContactID:1,userID:7,deviceID:'a1b2c3',firstName:'Bo',lastName:'Reed',"
                + "email:'bo@localhost',phone:'555',emails:'',phones:'',deleted:0}]");
        // Two codes bought and two left, so the share list shows "2".
        write("tables/AppCodesPurchased.json", "[{id:1,purchaseID:1,userID:7,purchaseDate:'2026-01-01 00:00:00',numPurchased:2,"
                + "numLeft:2,deviceID:'a1b2c3',platformPurchasedOn:2,deleted:0}]");
    }

    @Before
    public void setUp() {
        // Reset per test so billing state from an earlier test cannot change what the buy dialog
        // offers.
        PlayBillingStandIn.reset();
        signIn();
    }

    /**
     * This is the app's own helper, so the tests read the same rows the activities write.
     */
    private static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    private static Object item(AdapterView<?> view, int i) {
        return view.getAdapter().getItem(i);
    }

    @Test
    public void shareCodeGoesToAContactAndBuyingMoreAddsNone() throws Exception {
        // the CRM contacts as the sync stores them
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/api/sync_api.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("api_action=get&api_userID=7&api_table=Contacts".getBytes(StandardCharsets.UTF_8));
        new ContactsHandler().parseJSON(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8),
                db().getContactsRuntimeDao(), RuntimeEnvironment.getApplication());

        ActivityShareCodes activity = Robolectric.buildActivity(ActivityShareCodes.class).setup().get();
        ListView codes = activity.findViewById(R.id.lvShareCodes);
        // The code list fills asynchronously, so the test waits for its one row.
        waitFor(() -> codes.getChildCount() == 1);
        assertEquals("2", ((TextView) codes.getChildAt(0).findViewById(R.id.tvRowCodeTrackingNumberLeft)).getText().toString());
        codes.getChildAt(0).findViewById(R.id.tvRow2CodeTrackingCode).performClick();
        waitFor(() -> activity.findViewById(R.id.contact_listview) != null);
        // backing out without sharing, the same code opens the share screen again
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.contact_listview) == null);
        codes.getChildAt(0).findViewById(R.id.tvRow2CodeTrackingCode).performClick();
        waitFor(() -> activity.findViewById(R.id.contact_listview) != null);
        ListView contacts = activity.findViewById(R.id.contact_listview);
        // Robolectric creates no child views until asked, so the first contact row cannot be
        // clicked without this.
        shadowOf(contacts).populateItems();
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        activity.findViewById(R.id.tvSharingEmail).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:bo@localhost", mail.getDataString());
        // A share uploads two rows, the shared code and a history entry; both must arrive before
        // the test checks them.
        waitFor(() -> backend.rows("AppCodesShared").size() == 1 && backend.rows("History").size() == 1);
        JsonObject shared = backend.rows("AppCodesShared").get(0);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(shared.get("code").getAsString()));
        assertEquals("1", shared.get("localContactID").getAsString());

        activity.findViewById(R.id.tvShareCodesBuyMoreCodes).performClick();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase More Share Codes", shadowOf(buy).getTitle().toString());
        // The dialog lists no products, so nothing can be bought. The purchase count stays at the
        // one seeded row, both locally and on the backend.
        assertEquals(0, buy.getListView().getCount());
        assertEquals(1, db().getAppCodesPurchasedRuntimeDao().countOf());
        assertEquals(1, backend.rows("AppCodesPurchased").size());
    }

    @Test
    public void goalsAndLeaderboardByTypeAndUser() {
        ActivityAnalytics activity = Robolectric.buildActivity(ActivityAnalytics.class).setup().get();
        GridView grid = activity.findViewById(R.id.gvGoalItems);
        ListView leaders = activity.findViewById(R.id.lvLeaderboard);
        waitFor(() -> grid.getAdapter() != null && leaders.getAdapter() != null);

        // Presentations Viewed (action 9): 1 of a goal of 5
        assertEquals(List.of("9", "1", "5"), item(grid, 4));
        // the user first, then everyone by count
        assertEquals(List.of("2", "Ann Lee - 1"), item(leaders, 0));
        assertEquals(List.of("1", "Bob Ray - 2"), item(leaders, 1));

        activity.findViewById(R.id.bLeaderboard_type).performClick();
        // Item 1 switches the board to Apps Launched. Nobody has such rows, so Ann shows 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> ((TextView) activity.findViewById(R.id.bLeaderboard_type)).getText().toString().equals("Apps Launched")
                && item(leaders, 1).equals(List.of("0", "Ann Lee - 0")));

        // search for Bob and pick his suggestion: his goals
        SearchView search = activity.findViewById(R.id.searchBar);
        // SearchView's inner text field has no app id; it is looked up under the platform's
        // "search_src_text".
        AutoCompleteTextView query = search.findViewById(activity.getResources().getIdentifier("search_src_text", "id", "android"));
        query.setText("Bob");
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        // The suggestion listener is called directly for position 0, the only match.
        query.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Bob's grid uses his own numbers: 2 views against a goal of 4.
        waitFor(() -> item(grid, 4).equals(List.of("9", "2", "4")));
        assertEquals("Bob Ray", search.getQuery().toString());
    }

    @Test
    public void trainRankSavesTheChosenGroupAndUploadsIt() {
        ActivityTrainRank activity = Robolectric.buildActivity(ActivityTrainRank.class).setup().get();
        TextView current = activity.findViewById(R.id.tvCurrentRank);
        // Ann starts with groups "1,7", shown as Director.
        waitFor(() -> current.getText().toString().equals("Director"));

        activity.findViewById(R.id.ibSelectRank).performClick();
        // Dialog item 8 replaces the rank group, giving "1,12" (Gold). Group 1 is kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        activity.findViewById(R.id.ibSubmit).performClick();
        // The upload is asynchronous, so the test waits until the backend value changes.
        waitFor(() -> !backend.user("ann").get("groupIDs").getAsString().equals("1,7"));

        assertEquals("1,12", backend.user("ann").get("groupIDs").getAsString());

        assertEquals("Gold", current.getText().toString());
        assertEquals("1,12", db().getUserDao().queryForId(7).getGroupIDs());
    }

    @Test
    public void usageStatsAreUploadedAndMarkedSynced() throws Exception {
        // Opening these screens logs page-visit rows, which the sync then uploads.
        Robolectric.buildActivity(ActivityDripEmailSetup.class).setup();
        Robolectric.buildActivity(ActivityShareCodes.class).setup();
        int page = CCUsageStatsManager.UsageStatPageKey.US_ShareCodesPage.ordinal();
        // More than the three seeded backend rows means new ones arrived. Here synced_status 1
        // marks a row still to send, so none left means the pass finished.
        waitFor(() -> backend.rows("Usage_Stats").size() > 3 && db().getUsageStatsRuntimeDao().queryForEq("synced_status", 1).isEmpty());

        UsageStats stat = db().getUsageStatsRuntimeDao().queryForEq("itemKey", page).get(0);
        // The backend row keeps the local uniqueID as its id, which is how the two are matched.
        JsonObject row = backend.rows("Usage_Stats").stream().filter(r -> r.get("id").getAsInt() == stat.getUniqueID()).findFirst().get();
        assertEquals(List.of("7", "5", String.valueOf(page)), List.of(row.get("userID").getAsString(),
                row.get("action").getAsString(), row.get("item_key").getAsString()));
    }

    @Test
    public void syncedUsageRowIsNotSentAgain() {
        // This row is seeded locally with synced_status 0, already sent. Its unique start time
        // lets the test look for it on the backend.
        UsageStats old = new UsageStats();
        old.setUniqueID(50);
        old.setUserID(7);
        old.setAction(9);
        old.setItemKey(1);
        old.setStartTime("2026-01-02 03:04:05");
        old.setPlatform(2);
        old.setMonth(1);
        old.setYear(26);
        old.setSynced_status(0);
        db().getUsageStatsRuntimeDao().create(old);

        Robolectric.buildActivity(ActivityDripEmailSetup.class).setup();
        Robolectric.buildActivity(ActivityShareCodes.class).setup();
        waitFor(() -> backend.rows("Usage_Stats").size() > 3 && db().getUsageStatsRuntimeDao().queryForEq("synced_status", 1).isEmpty());

        // A row at status 0 must not be uploaded again.
        assertFalse(backend.rows("Usage_Stats").stream().anyMatch(r -> r.get("start_time").getAsString().equals("2026-01-02 03:04:05")));
    }
}
