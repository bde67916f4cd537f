package com.torbelor.presentation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.backend.BackendServer;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.utils.CommonAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the backend replacement, with a data folder each test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String USER = "[{\"userID\":7,\"username\":\"ann\",\"password\":\"Secret1!\",\"status\":\"active\","
            + "\"primaryGroupID\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"ann@localhost\","
            + "\"ssoToken\":\"tok7\",\"groupIDs\":\"1\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        data = folder.newFolder("data");
        write("users.json", USER + "]");
        writeData();
        backend = new BackendServer(data);
        backend.start();
        // the device's part: every device has an ANDROID_ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** A test class adds its own content to the data folder here. */
    protected void writeData() throws IOException {
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        CommonAPI.notificationsAsyncTaskListeners.clear();
        CommonAPI.notificationsAsyncTask = null;
        // the DB helper is a static singleton: let the next test open its own database
        for (String name : new String[] {"helper", "instanceCount"}) {
            Field f = OpenHelperManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("helper") ? null : 0);
        }
    }

    protected void write(String name, String text) throws IOException {
        File f = new File(data, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores user 7 as LoginActivity does after a login. */
    protected void signIn() {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.getUserDao().createOrUpdate(new com.google.gson.GsonBuilder()
                .registerTypeAdapter(com.torbelor.model.User.class, new com.torbelor.utils.UserDeserializer()).create()
                .fromJson("{\"results\":" + USER.substring(1) + "}", com.torbelor.model.User.class));
        OpenHelperManager.releaseHelper();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(LoginActivity.USER_ID, 7).putInt(LoginActivity.LAST_USER_ID, 7).commit();
    }

    /** The system's part: starts the services the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, while background threads and the backend answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
