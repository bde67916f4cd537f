package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/** Create an account with ActivityCreateAccount, then log in with it. */
public class CreateAccountTest extends AppHarness {

    /**
     * Adds "dave" as a second user so there is a taken username; the row count at the end expects
     * exactly these two users.
     */
    @Override
    protected void writeData() throws IOException {
        write("users.json", USER + ",{\"userID\":9,\"username\":\"dave\",\"password\":\"Secret1!\",\"status\":\"active\","
                + "\"primaryGroupID\":1}]");
    }

    /** Opens the form as LoginActivity's create-account link does and fills it in; "ann" is the inviting user. */
    private ActivityCreateAccount fillForm(String username, String password, String email) {
        // The form is opened with ENROLL_TYPE 1, as the login screen's create-account link does.
        ActivityCreateAccount activity = Robolectric.buildActivity(ActivityCreateAccount.class,
                new Intent().putExtra("ENROLL_TYPE", 1)).setup().get();
        type(activity, R.id.et_create_acc_firstname, "Carl");
        type(activity, R.id.et_create_acc_lastname, "Cole");
        type(activity, R.id.et_create_acc_email, email);
        type(activity, R.id.et_create_acc_create_username, username);
        type(activity, R.id.et_create_acc_create_password, password);
        type(activity, R.id.et_create_acc_invitation_code, "ann");
        type(activity, R.id.et_create_acc_phone, "5551234567");
        activity.findViewById(R.id.et_create_acc_residence).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // sorted list: Canada
        return activity;
    }

    private static void type(ActivityCreateAccount activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String refusal(ActivityCreateAccount activity) {
        activity.findViewById(R.id.b_create_acc_button).performClick();
        // The refusal dialog appears only after checks that may run off the main thread, so wait
        // until it shows.
        waitFor(() -> activity.alertDialog != null && activity.alertDialog.isShowing());
        String message = shadowOf(activity.alertDialog).getMessage().toString();
        activity.alertDialog.dismiss();
        return message;
    }

    @Test
    public void createdAccountOpensTheUpdateAndCanLogIn() {
        ActivityCreateAccount activity = fillForm("carl", "Passw0rd!", "carl@example.com");
        activity.findViewById(R.id.b_create_acc_button).performClick();
        // Sign-up finishes asynchronously; the activity closes once the account exists.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // Both the extra's key and its value are "login_completed".
        assertEquals("login_completed", next.getStringExtra("login_completed"));
        JsonObject carl = backend.user("carl");
        assertEquals("carl@example.com", carl.get("email").getAsString());
        // Canada, picked from the residence list, is stored as the code "CA".
        assertEquals("CA", carl.get("country").getAsString());
        int userID = carl.get("userID").getAsInt();
        // -1 is the default when no id is stored; sign-up must have saved the new user's id.
        assertEquals(userID, PreferenceManager.getDefaultSharedPreferences(activity).getInt(LoginActivity.USER_ID, -1));

        // signed out (as logOut does), the new customer logs in from the login form
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(LoginActivity.USER_ID).commit();
        // A fresh login screen with no stored user id must sign in through the form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("carl");
        ((EditText) login.findViewById(R.id.password)).setText("Passw0rd!");
        login.findViewById(R.id.button).performClick();
        waitFor(login::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(userID, PreferenceManager.getDefaultSharedPreferences(login).getInt(LoginActivity.USER_ID, -1));
    }

    @Test
    public void formRefusesWeakPasswordBadEmailAndTakenUsername() {
        // "password1" has no upper-case letter and none of the special characters.
        assertEquals("Password has to be at least 8 characters long, contain 1 upper case and 1 lower case letter,"
                + " and contain one of the following special characters: !@$&*",
                refusal(fillForm("carl", "password1", "carl@example.com")));
        // "carl-at-localhost" has no @.
        assertEquals("You must use a valid email address.", refusal(fillForm("carl", "Passw0rd!", "carl-at-localhost")));
        // an eight-character password that meets the rules passes, so the refusal is the username's
        ActivityCreateAccount taken = fillForm("dave", "Passw0r!", "carl@example.com");
        assertEquals("Username taken", refusal(taken));

        // A refused form starts no next screen.
        assertNull(shadowOf(taken).getNextStartedActivity());
        // None of the refused attempts added a user.
        assertEquals(2, backend.rows("users").size());
    }
}
