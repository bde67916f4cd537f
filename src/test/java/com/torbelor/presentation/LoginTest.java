package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppHarness {

    /**
     * Fills both fields on a fresh login screen and taps the login button.
     */
    private LoginActivity typeAndLogIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    @Test
    public void logInStoresTheUserAndOpensHome() {
        LoginActivity activity = typeAndLogIn("ann", "Secret1!");
        // Login is asynchronous; the screen finishes only after a successful sign-in.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // -1 is the default, so any other value shows the user ID was stored.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt(LoginActivity.USER_ID, -1));
        User user = OpenHelperManager.getHelper(activity, DatabaseHelper.class).getUserDao().queryForId(7);
        // The token and profile from the backend are saved in the local user row.
        assertEquals("tok7", user.getSsoToken());
        assertEquals("Ann", user.getFirstName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheForm() {
        LoginActivity activity = typeAndLogIn("ann", "wrong");
        // The error dialog appears only after the backend replies.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_error_invalid_up_description),
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves no stored user.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(LoginActivity.USER_ID, -1));
    }

    @Test
    public void storedUserGoesStraightHome() {
        // With a user already stored, the screen opens home on creation without any input.
        signIn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
