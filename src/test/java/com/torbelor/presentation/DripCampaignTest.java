package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CampaignEmailsHandler;
import com.torbelor.model.CampaignSentHandler;
import com.torbelor.model.CampaignsHandler;
import com.torbelor.model.ContactsHandler;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.utils.SecurePreferences;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Drip campaigns sent through a local GreenMail SMTP server and uploaded to the local backend.
 */
public class DripCampaignTest extends AppHarness {

    private GreenMail smtp;

    @Override
    protected void writeData() throws IOException {
        // Both contacts belong to user 7, whose rows syncGet asks for.
        write("tables/Contacts.json", "[{id:1,localContactID:1,userID:7,deviceID:'a1b2c3',firstName:'Bo',lastName:'Reed',"
                + "email:'bo@localhost',phone:'555',emails:'',phones:'',deleted:0,update_date:'2026-01-01 00:00:00'},{id:2,localContactID:2,"
                + "userID:7,deviceID:'a1b2c3',firstName:'Cy',lastName:'Stone',email:'cy@localhost',phone:'556',emails:'',phones:'',"
                + "deleted:0,update_date:'2026-01-01 00:00:00'}]");
        write("tables/Campaigns.json", "[{id:3,campaignName:'Welcome',type:'Prospect',availableDate:'',groupID:2,deleted:0,"
                + "update_date:'2026-01-01 00:00:00'}]");
        // Both steps of campaign 3 have daysLater 0, so step two is due as soon as step one is
        // sent; the pending-emails test relies on this.
        write("tables/CampaignEmails.json", "[{id:11,campaignID:3,order:1,daysLater:0,title:'Hello Bo',body:'<p>Welcome</p>',"
                + "attachmentIDs:'',update_date:'2026-01-01 00:00:00'},{id:12,campaignID:3,order:2,daysLater:0,"
                + "title:'Step two',body:'<p>Next</p>',attachmentIDs:'',update_date:'2026-01-01 00:00:00'}]");
    }

    @Before
    public void startSmtp() throws IOException {
        // Host and port must match what setUpAccount types into the form.
        smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The login is the address itself with password "mailpw"; any other password is refused,
        // which wrongPasswordEndsInTheFailureDialog relies on.
        smtp.setUser("ann@hotmail.com", "ann@hotmail.com", "mailpw");
        signIn();
        // the contacts and campaign tables as the sync stores them (sync_api.php get, through the app's handlers)
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // Loads the tables through the handlers the sync uses, so the local rows look as they do
        // after a real sync.
        new ContactsHandler().parseJSON(syncGet("Contacts"), helper.getContactsRuntimeDao(), RuntimeEnvironment.getApplication());
        new CampaignsHandler().parseJSON(syncGet("Campaigns"), helper.getCampaignsRuntimeDao());
        new CampaignEmailsHandler().parseJSON(syncGet("CampaignEmails"), helper.getCampaignEmailsRuntimeDao());
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    private static String syncGet(String table) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/api/sync_api.php").openConnection();
        // Writing a body makes HttpURLConnection send a POST; an error status makes getInputStream
        // throw an IOException.
        c.setDoOutput(true);
        c.getOutputStream().write(("api_action=get&api_userID=7&api_table=" + table).getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static AlertDialog dialog(String title) {
        // Earlier dialogs may still be the latest for a moment, so the title decides which step is
        // awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the "other" account form and saves it, as a person would. */
    private ActivityDripEmailSetup setUpAccount(String password) {
        ActivityDripEmailSetup activity = Robolectric.buildActivity(ActivityDripEmailSetup.class).setup().get();
        // Option 6 opens the form for an account with its own outgoing server.
        activity.findViewById(R.id.bDripEmailSetupOption6).performClick();
        ((EditText) activity.findViewById(R.id.etDripEmailSetupEmailAddress)).setText("ann@hotmail.com");
        ((EditText) activity.findViewById(R.id.etDripEmailSetupPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etDripEmailSetupOutgoingHostName)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.etDripEmailSetupPortNumber)).setText("3025");
        activity.findViewById(R.id.tvDripEmailSetupSaveAccount).performClick();
        return activity;
    }

    /** Picks the first contacts (Bo, then Cy) on the contact list that ActivityDripCampaigns opens for campaign 3, and sends. */
    private ActivityDripContactList sendCampaignFromContactList(int contacts) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDripContactList.class).putExtra("campaignUniqueId", 3);
        ActivityDripContactList activity = Robolectric.buildActivity(ActivityDripContactList.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lvDrip);
        for (int i = 0; i < contacts; i++) {
            // getChildAt only reaches rows already laid out; row 0 is Bo and row 1 is Cy.
            list.getChildAt(i).findViewById(R.id.tbRowDripContactListSelectRow).performClick();
        }
        activity.findViewById(R.id.tvDripContactListSendCampaign).performClick();
        return activity;
    }

    @Test
    public void emailSetupSavesTheAccountAndSendsATestEmail() throws Exception {
        ActivityDripEmailSetup activity = setUpAccount("mailpw");
        dialog("Saved");

        // Saving sends exactly one test message.
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals(activity.getString(R.string.test_email_subject), smtp.getReceivedMessages()[0].getSubject());
        // The hostname is stored only after the test message goes out; on failure it reads back as
        // "".
        assertEquals("127.0.0.1", new SecurePreferences(activity, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true).getString("hostname"));
    }

    @Test
    public void wrongPasswordEndsInTheFailureDialog() {
        ActivityDripEmailSetup activity = setUpAccount("wrong");
        AlertDialog error = dialog("Error");

        assertEquals("Error Sending Email - Please check your email setup.", shadowOf(error).getMessage().toString());
        assertEquals(0, smtp.getReceivedMessages().length);
        assertEquals("", new SecurePreferences(activity, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true).getString("hostname"));
    }

    @Test
    public void campaignForAContactSendsTheFirstEmailAndUploads() throws Exception {
        setUpAccount("mailpw");
        dialog("Saved");
        sendCampaignFromContactList(1);
        // The dialog titled with the campaign's name asks for confirmation before sending.
        dialog("Welcome").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Campaign Sent");
        // Message 0 is the setup's test e-mail, so the campaign's first e-mail is message 1.
        waitFor(() -> smtp.getReceivedMessages().length == 2 && backend.rows("History").size() == 1
                && backend.rows("CampaignSent").size() == 1);

        assertEquals("Hello Bo", smtp.getReceivedMessages()[1].getSubject());
        // Every campaign e-mail carries an opt-out link.
        assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[1]).contains("opt_out"));
        assertEquals("3", backend.rows("CampaignSent").get(0).get("campaignID").getAsString());
        // History records e-mail 11, the campaign's first step.
        assertEquals("11", backend.rows("History").get(0).get("item").getAsString());
    }

    @Test
    public void campaignIsNotSentWithoutAnEmailAccount() {
        sendCampaignFromContactList(1);
        dialog("Error");

        // Without an e-mail account nothing is recorded as sent.
        assertEquals(0, OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)
                .getCampaignSentRuntimeDao().countOf());
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void pendingEmailsSendTheDueStepAndTheReminderOpensThem() throws Exception {
        setUpAccount("mailpw");
        dialog("Saved");
        sendCampaignFromContactList(2);
        dialog("Welcome").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three messages: the test e-mail plus step one for each of the two contacts.
        waitFor(() -> smtp.getReceivedMessages().length == 3 && backend.rows("CampaignSent").size() == 2);
        // the started campaign comes back with the next sync, opt-out status and all
        new CampaignSentHandler().parseJSON(syncGet("CampaignSent"), OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(),
                DatabaseHelper.class).getCampaignSentRuntimeDao(), RuntimeEnvironment.getApplication());

        ActivityPendingEmails pending = Robolectric.buildActivity(ActivityPendingEmails.class).setup().get();
        ListView list = pending.findViewById(R.id.lvPendingEmails);
        pending.findViewById(R.id.bNameSort).performClick();
        // Makes the list build its rows so getCount reflects the adapter.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        pending.findViewById(R.id.bSendEmail).performClick();
        dialog("Confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five messages: the earlier three plus step two for Bo and for Cy.
        waitFor(() -> smtp.getReceivedMessages().length == 5);
        Set<String> to = new HashSet<>();   // each contact gets its own e-mail (the store lists them by mailbox)
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if (m.getSubject().equals("Step two")) {
                to.add(((InternetAddress) m.getAllRecipients()[0]).getAddress());
            }
        }
        assertEquals(Set.of("bo@localhost", "cy@localhost"), to);

        AlarmManager alarms = (AlarmManager) pending.getSystemService(Context.ALARM_SERVICE);
        // The pending screen schedules a reminder; firing its PendingIntent must open that screen
        // again.
        PendingIntent reminder = shadowOf(alarms).getNextScheduledAlarm().operation;
        reminder.send();
        assertEquals(ActivityPendingEmails.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
