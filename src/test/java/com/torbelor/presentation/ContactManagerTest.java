package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.ButtonConfigurations;
import com.torbelor.model.CampaignEmails;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.HomePageButtons;
import com.torbelor.model.HomePageRows;
import com.torbelor.model.Note;
import com.torbelor.model.Presets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Custom home, CRM contacts, details, notes, follow-ups, send history. */
public class ContactManagerTest extends AppHarness {

    /**
     * Arguments: id, localContactID, first name, last name, e-mail name, priority, rank, deleted.
     */
    private static final String CONTACT = "{'id':%d,'localContactID':%d,'userID':7,'deviceID':'d','firstName':'%s',"
            + "'lastName':'%s','emails':'','phones':'','email':'%s@x.org','priority':'%s','rank':'%s','deleted':%d}";
    /**
     * Arguments: id, sendID, type, item, and a single-digit day of the month.
     */
    private static final String HISTORY = "{'id':%d,'sendID':%d,'userID':7,'deviceID':'d','localContactID':2,'contactID':2,"
            + "'type':'%s','item':'%s','sentTo':'amy@x.org','file':'','sentDate':'2026-01-0%d 10:00:00','firstOpened':'',"
            + "'lastOpened':'','openCount':0,'abRecordID':0,'campaignSentID':0,'sendFailed':0,'deleted':0}";

    @Override
    protected void writeData() throws IOException {
        // The third contact is deleted, so the contact list shows two.
        write("tables/Contacts.json", json("[" + String.format(CONTACT, 1, 1, "Zed", "Young", "zed", "H", "C", 0) + ","
                + String.format(CONTACT, 2, 2, "Amy", "Brown", "amy", "L", "B", 0) + ","
                + String.format(CONTACT, 3, 3, "Gone", "Away", "gone", "M", "A", 1) + "]"));
        // Item "5" on the e-mail row is the uniqueID of the campaign email stored below.
        write("tables/History.json", json("[" + String.format(HISTORY, 1, 1, "app", "0", 1) + ","
                + String.format(HISTORY, 2, 2, "email", "5", 2) + "]"));
        write("tables/Note.json", json("[{'id':1,'noteID':1,'userID':7,'deviceID':'d','localContactID':2,'contactID':2,"
                + "'complete':0,'dateEntered':'2026-01-01 10:00:00','nextAction':'2026-01-09 00:00:00','note':'call back','subject':'Call'}]"));
        write("tables/CampaignSent.json", json("[{'id':1,'sendID':1,'userID':7,'deviceID':'d','localContactID':2,"
                + "'contactID':2,'campaignID':1,'complete':0,'currentStep':1,'dateStarted':'2026-01-01','stopped':0,'optedOut':0,'deleted':0}]"));
        // Written to the app database, not the data folder, before any activity starts.
        signIn();
        // what the custom-menu sync leaves in the database (it runs only where use_custom_home is "true")
        store(CampaignEmails.class, "{'uniqueID':5,'campaignID':1,'title':'Welcome aboard','body':'<p>Hi</p>'}");
    }

    private static String json(String s) {
        // Turns every single quote into a double quote, so values cannot contain apostrophes.
        return s.replace('\'', '"');
    }

    private static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void store(Class type, String row) {
        // createOrUpdate keys on the row's id, so storing the same id again replaces the row.
        db().getRuntimeExceptionDao(type).createOrUpdate(new Gson().fromJson(json(row), type));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view; clicks on it reach that view's listeners, not a view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static ListView importList(Activity activity) {
        ListView list = activity.findViewById(R.id.contact_listview);
        // Null until the import list exists and has an adapter, so waitFor can poll it.
        return list == null || list.getAdapter() == null ? null : list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give the class name, others their data URI; with no started activity
        // this throws NullPointerException.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getData().toString();
    }

    private JsonObject backendRow(String table, String column, String value) {
        // First row whose column reads as this string, or null; numbers match as text, like "2".
        return backend.rows(table).stream().filter(r -> r.has(column) && r.get(column).getAsString().equals(value))
                .findFirst().orElse(null);
    }

    /** Another device changes a stored row through the sync API. */
    private static void postToBackend(String form) throws IOException {
        // The address must be the one the backend serves.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/api/sync_api.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response waits until the backend has handled the post.
        c.getInputStream().readAllBytes();
    }

    private ActivityContacts openContacts() {
        ActivityContacts activity = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        ListView list = activity.findViewById(R.id.lvContacts);
        // Two, not three: contact 3 is marked deleted.
        waitFor(() -> list.getAdapter().getCount() == 2);
        return activity;
    }

    /** Opens Amy's details from the contact list, as the list does. */
    private ActivityContactDetails openAmy() {
        ActivityContacts contacts = openContacts();
        ListView list = contacts.findViewById(R.id.lvContacts);
        // Amy is first in the default order (see contactListSortsTogglesStepsAndSwipeDeletes).
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        ActivityContactDetails activity = Robolectric.buildActivity(ActivityContactDetails.class, intent).setup().get();
        ListView history = activity.findViewById(R.id.lvContactDetailsActivity);
        // Both History rows belong to Amy's localContactID 2.
        waitFor(() -> history.getAdapter().getCount() == 2);
        return activity;
    }

    @Test
    public void customHomeLaysOutItsButtonsAndOpensTheirPages() {
        // After json(), \' becomes \", so the configuration is a JSON string holding escaped
        // quotes that Gson reads back as plain quotes.
        store(ButtonConfigurations.class, "{'uniqueID':1,'numButtons':1,'buttonConfiguration':'{\\'button1\\':\\'100,100\\',"
                + "\\'defaultWidth\\':320,\\'paddingTop\\':0,\\'paddingSides\\':0,\\'paddingBetween\\':10}'}");
        store(Presets.class, "{'presetID':4,'key':'contact_qualifier'}");
        store(HomePageButtons.class, "{'homePageButtonID':3,'type':'appPage','presetID':4,'name':'Contact Manager',"
                + "'phoneImage':'contact_icon.png','tabletImage':'contact_icon.png'}");
        store(HomePageRows.class, "{'uniqueID':1,'primaryGroupID':1,'deviceType':'phone','button1':3,'button2':0,"
                + "'button3':0,'button4':0,'rowConfiguration':1,'priority':1}");
        CustomHomeActivity activity = Robolectric.buildActivity(CustomHomeActivity.class).setup().get();

        View content = activity.findViewById(R.id.rlContent);
        assertEquals("Contact Manager", text(content, R.id.HomePageButtonText));
        content.findViewById(R.id.HomePageButton).performClick();
        assertEquals(ActivityContactManager.class.getName(), next(activity));
    }

    @Test
    public void contactManagerTilesOpenTheirScreens() {
        ActivityContactManager activity = Robolectric.buildActivity(ActivityContactManager.class).setup().get();
        activity.findViewById(R.id.ivContactManagerContacts).performClick();
        assertEquals(ActivityContacts.class.getName(), next(activity));
        activity.findViewById(R.id.ivContactManagerDripCampaign).performClick();
        assertEquals(ActivityDripCampaigns.class.getName(), next(activity));
        activity.findViewById(R.id.ivContactManagerSimpleHistory).performClick();
        assertEquals(ActivityHistory.class.getName(), next(activity));
    }

    @Test
    public void contactListSortsTogglesStepsAndSwipeDeletes() {
        ActivityContacts activity = openContacts();
        ListView list = activity.findViewById(R.id.lvContacts);
        assertEquals("Amy Brown", text(row(list, 0), R.id.tvRowContactsName));
        // The expected orders follow the data: Zed has priority H, rank C; Amy priority L, rank B.
        activity.findViewById(R.id.tvContactsName).performClick();
        assertEquals("Zed Young", text(row(list, 0), R.id.tvRowContactsName));
        activity.findViewById(R.id.tvContactsRank).performClick();
        assertEquals("Amy Brown", text(row(list, 0), R.id.tvRowContactsName));
        activity.findViewById(R.id.tvContactsPriority).performClick();
        assertEquals("Zed Young", text(row(list, 0), R.id.tvRowContactsName));

        // After the priority sort Zed (localContactID 1) is row 0 and Amy (2) row 1, matching the
        // wait below.
        row(list, 0).findViewById(R.id.ivRowContactsOne).performClick();
        row(list, 1).findViewById(R.id.tvRowContactsDelete).performClick();
        waitFor(() -> "1".equals(backendRow("Contacts", "localContactID", "2").get("deleted").getAsString())
                && "1".equals(backendRow("Contacts", "localContactID", "1").get("step1Complete").getAsString()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aContactChangedOnTheBackendAfterTheLastSyncIsUpdated() throws IOException {
        openContacts();
        // uniqueID 2 is Amy; a second openContacts is needed to show the change.
        postToBackend("api_action=update&api_table=Contacts&uniqueID=2&firstName=Amelia");
        ListView list = openContacts().findViewById(R.id.lvContacts);
        waitFor(() -> text(row(list, 0), R.id.tvRowContactsName).equals("Amelia Brown"));
    }

    @Test
    public void aContactDeletedOnTheBackendIsNotListed() throws IOException {
        openContacts();
        postToBackend("api_action=update&api_table=Contacts&uniqueID=1&deleted=1");
        // A new activity is needed to show the backend change.
        ListView list = Robolectric.buildActivity(ActivityContacts.class).setup().get().findViewById(R.id.lvContacts);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Amy Brown", text(row(list, 0), R.id.tvRowContactsName));
    }

    @Test
    public void addingAContactSavesAndUploadsIt() {
        ActivityContacts activity = openContacts();
        activity.findViewById(R.id.tvContactsAddNew).performClick();
        waitFor(() -> activity.findViewById(R.id.tvContactsAddNewSave) != null);
        ((EditText) activity.findViewById(R.id.etContactsAddNewName)).setText("Bob van Stone");
        ((EditText) activity.findViewById(R.id.etContactsAddNewEmail)).setText("bob@x.org");
        activity.findViewById(R.id.rbH).performClick();
        activity.findViewById(R.id.tb2).performClick();
        activity.findViewById(R.id.tvContactsAddNewSave).performClick();

        waitFor(() -> backendRow("Contacts", "email", "bob@x.org") != null);
        JsonObject bob = backendRow("Contacts", "email", "bob@x.org");
        assertEquals("van Stone", bob.get("lastName").getAsString());
        assertEquals("H", bob.get("priority").getAsString());
        assertEquals("1", bob.get("step2Complete").getAsString());
        // The next local id after 1 to 3; the deleted contact 3 still holds its id.
        assertEquals("4", bob.get("localContactID").getAsString());
        // The two listed contacts plus Bob.
        assertEquals(3, ((ListView) activity.findViewById(R.id.lvContacts)).getAdapter().getCount());
        activity.findViewById(R.id.tvContactsAddNew).performClick();   // one tap opens the form again
        waitFor(() -> activity.findViewById(R.id.tvContactsAddNewSave) != null);
    }

    @Test
    public void addAllImportsEveryListedPhoneContact() {
        // Contact queries in the app reach DeviceContacts under the contacts authority.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ActivityContacts activity = openContacts();
        activity.findViewById(R.id.tvContactsImport).performClick();
        waitFor(() -> importList(activity) != null && importList(activity).getAdapter().getCount() == 2);
        activity.findViewById(R.id.tvAddAll).performClick();

        // Bob is found by his e-mail, Carol by her phone, as in PEOPLE.
        waitFor(() -> backendRow("Contacts", "email", "bob@x.org") != null && backendRow("Contacts", "phone", "777") != null);
        assertEquals("Stone", backendRow("Contacts", "email", "bob@x.org").get("lastName").getAsString());
        assertEquals("Carol", backendRow("Contacts", "phone", "777").get("firstName").getAsString());

        // one tap opens Import again, where the imported contacts can't be ticked any more
        activity.findViewById(R.id.tvContactsImport).performClick();
        waitFor(() -> importList(activity) != null && importList(activity).getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // INVISIBLE, not GONE: the row keeps its place for the box.
            assertEquals(View.INVISIBLE, row(importList(activity), i).findViewById(R.id.selectContact).getVisibility());
        }
    }

    @Test
    public void contactDetailsSaveStepsAndShowAndResendHistory() {
        ActivityContactDetails activity = openAmy();
        ListView notes = activity.findViewById(R.id.lvContactDetailNotes);
        ListView campaigns = activity.findViewById(R.id.lvContactDetailsCampaign);
        waitFor(() -> notes.getAdapter().getCount() == 1 && campaigns.getAdapter().getCount() == 1);
        activity.findViewById(R.id.rbH).performClick();
        activity.findViewById(R.id.tb3).performClick();
        // Read right after the clicks without waiting, so both changes must be saved during the
        // clicks.
        com.torbelor.model.Contacts amy = db().getContactsRuntimeDao().queryForId(2);
        assertEquals("H", amy.getPriority());
        assertEquals(1, amy.getStep3Complete().intValue());

        ListView history = activity.findViewById(R.id.lvContactDetailsActivity);
        row(history, 0).findViewById(R.id.activityRowItem).performClick();
        waitFor(() -> activity.findViewById(R.id.tvFragmentEmailEmailSubject) != null);
        assertEquals("Welcome aboard", text(activity.getWindow().getDecorView(), R.id.tvFragmentEmailEmailSubject));

        row(history, 1).findViewById(R.id.activityRowSendAgain).performClick();
        // Resending opens a mailto intent and adds a third History row on the backend.
        assertEquals("mailto:amy@x.org", next(activity));
        waitFor(() -> backend.rows("History").size() == 3);
    }

    @Test
    public void addNoteAfterViewingANoteAddsANewOne() {
        ActivityContactDetails activity = openAmy();
        ListView notes = activity.findViewById(R.id.lvContactDetailNotes);
        waitFor(() -> notes.getAdapter().getCount() == 1);
        notes.performItemClick(row(notes, 0), 0, 0);
        waitFor(() -> activity.findViewById(R.id.etContactDetailNoteSubject) != null);
        assertEquals("Call", text(activity.getWindow().getDecorView(), R.id.etContactDetailNoteSubject));
        activity.onBackPressed();

        activity.findViewById(R.id.llContactDetailsAddNote).performClick();
        waitFor(() -> activity.findViewById(R.id.etContactDetailNoteSubject) != null);
        EditText subject = activity.findViewById(R.id.etContactDetailNoteSubject);
        assertEquals("", subject.getText().toString());
        subject.setText("Visit");
        ((EditText) activity.findViewById(R.id.etContactDetailNote)).setText("bring samples");
        activity.findViewById(R.id.tvContactsNoteSave).performClick();

        waitFor(() -> backendRow("Note", "subject", "Visit") != null);
        // The new note goes to Amy; note 1 keeps its subject and no third row appears.
        assertEquals("2", backendRow("Note", "subject", "Visit").get("localContactID").getAsString());
        assertEquals("Call", backendRow("Note", "noteID", "1").get("subject").getAsString());
        assertEquals(2, backend.rows("Note").size());
        assertEquals(2, notes.getAdapter().getCount());

        // after a Save, one tap on the other note opens its form
        int call = "Call".equals(text(row(notes, 0), R.id.noteRowSubject)) ? 0 : 1;
        notes.performItemClick(row(notes, call), call, 0);
        waitFor(() -> activity.findViewById(R.id.etContactDetailNoteSubject) != null);
        assertEquals("Call", text(activity.getWindow().getDecorView(), R.id.etContactDetailNoteSubject));
    }

    @Test
    public void editAContactFromItsDetailsTwice() {
        ActivityContactDetails activity = openAmy();
        // Twice, so the form must reopen after a save; substring(4) drops "Amy ", leaving "Green"
        // then "Grey".
        for (String name : new String[] {"Amy Green", "Amy Grey"}) {
            activity.findViewById(R.id.HelpButtonText).performClick();
            waitFor(() -> activity.findViewById(R.id.etContactsAddNewName) != null);
            ((EditText) activity.findViewById(R.id.etContactsAddNewName)).setText(name);
            activity.findViewById(R.id.tvContactsAddNewSave).performClick();
            waitFor(() -> activity.findViewById(R.id.etContactsAddNewName) == null);
            assertEquals(name.substring(4), db().getContactsRuntimeDao().queryForId(2).getLastName());
        }
    }

    @Test
    public void followupTapCompletesANoteUploadedOnBack() {
        // Stored only in the app database, so note 9 reaches the backend only through the app's
        // upload.
        store(Note.class, "{'noteID':9,'uniqueID':-1,'userID':7,'deviceID':'d','localContactID':0,'contactID':0,"
                + "'complete':0,'dateEntered':'2026-01-01 10:00:00','nextAction':'1/9/2026','note':'x','subject':'Ring','synced_status':0}");
        ActivityFollowup activity = Robolectric.buildActivity(ActivityFollowup.class).setup().get();
        ListView list = activity.findViewById(R.id.lvFollowupList);
        assertEquals(1, list.getAdapter().getCount());
        row(list, 0).performClick();
        activity.findViewById(R.id.tvFollowupClose).performClick();

        waitFor(() -> backendRow("Note", "noteID", "9") != null);
        assertEquals("1", backendRow("Note", "noteID", "9").get("complete").getAsString());
        assertEquals(CustomHomeActivity.class.getName(), next(activity));
    }

    @Test
    public void historyListsTheBackendHistoryOnFirstOpenShowsAndResends() {
        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        ListView list = activity.findViewById(R.id.lvHistory);
        // The adapter stays null until the first load.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View email = row(list, 0);
        assertEquals("Welcome aboard", text(email, R.id.tvHistoryItemSent));
        email.findViewById(R.id.tvHistoryItemSent).performClick();
        waitFor(() -> activity.findViewById(R.id.tvFragmentEmailEmailSubject) != null);

        row(list, 1).findViewById(R.id.tvHistoryResend).performClick();
        assertEquals("mailto:amy@x.org", next(activity));
        waitFor(() -> backend.rows("History").size() == 3);
    }
}
