package com.torbelor.presentation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the backend replacement, with a data folder each test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * An array without its closing bracket: users.json appends "]", signIn strips the leading "["
     * to get one object.
     */
    protected static final String USER = "[{\"userID\":7,\"username\":\"ann\",\"password\":\"Secret1!\",\"status\":\"active\","
            + "\"primaryGroupID\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"ann@localhost\","
            + "\"ssoToken\":\"tok7\",\"groupIDs\":\"1\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        // A fresh folder per test; the TemporaryFolder rule deletes it afterwards.
        data = folder.newFolder("data");
        write("users.json", USER + "]");
        // Runs before the backend is created over the folder, so the test's files are already in
        // place.
        writeData();
        backend = new BackendServer(data);
        backend.start();
        // The rows list is static, so it is emptied to restart download ids at 1 in each test.
        HostDownloadManager.rows.clear();
        // the device's part: every device has an ANDROID_ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** A test class adds its own content to the data folder here. */
    protected void writeData() throws IOException {
    }

    @After
    public void stopBackend() throws Exception {
        // the app's background work (AsyncTasks, its own threads) ends against this test's backend and database
        waitFor(AppHarness::appThreadsDone);
        backend.stop();
        // Static state that would otherwise carry listeners and a task from this test into the
        // next.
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
        // Creates folders for nested names like "tables/Contacts.json".
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores user 7 as LoginActivity does after a login. */
    protected void signIn() {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.getUserDao().createOrUpdate(new com.google.gson.GsonBuilder()
                .registerTypeAdapter(com.torbelor.model.User.class, new com.torbelor.utils.UserDeserializer()).create()
                .fromJson("{\"results\":" + USER.substring(1) + "}", com.torbelor.model.User.class));
        // Paired with getHelper above so OpenHelperManager's instance count stays balanced.
        OpenHelperManager.releaseHelper();
        // commit() is synchronous, so both ids are stored before an activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(LoginActivity.USER_ID, 7).putInt(LoginActivity.LAST_USER_ID, 7).commit();
    }

    /** A content provider of the device (the host's part); subclasses answer query. */
    public abstract static class HostProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's phone book, as the contacts provider serves it: two people with an e-mail or a phone. */
    public static class DeviceContacts extends HostProvider {
        /**
         * Each entry: contact id, first name, last name, data kind, and the e-mail or phone value
         * of that kind.
         */
        private static final String[][] PEOPLE = {{"21", "Bob", "Stone", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@x.org"},
                {"22", "Carol", "King", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "777"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                // A /contacts query gets two values per row (id, display name), other paths four,
                // so the projection must have that many columns or addRow throws.
                if (uri.getPath().startsWith("/contacts")) {
                    c.addRow(new Object[] {p[0], p[1] + " " + p[2]});
                } else if (p[0].equals(args[0])) {
                    c.addRow(new Object[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, p[1] + " " + p[2], p[1], p[2]});
                    // A row of the person's own kind, with type "2" and no fourth value.
                    c.addRow(new Object[] {p[3], p[4], "2", null});
                }
            }
            return c;
        }
    }

    /** The host's DownloadManager (Robolectric's cursor lacks isAfterLast): keeps the requests. */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager {
        /**
         * Static, shared by every DownloadManager in the test; cleared in startBackend.
         */
        static final List<Object[]> rows = new ArrayList<>(); // id, uri, local uri, status, media type

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Ids are 1-based: the third request gets id 3. A request without a destination URI
            // throws here, since toString is called on it.
            rows.add(new Object[] {rows.size() + 1L, ReflectionHelpers.getField(request, "mUri").toString(),
                    ReflectionHelpers.getField(request, "mDestinationUri").toString(), DownloadManager.STATUS_PENDING, null});
            return rows.size();
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            long[] ids = ReflectionHelpers.getField(query, "mIds");
            Integer status = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_MEDIA_TYPE});
            for (Object[] row : rows) {
                // Only the first requested id is compared; a null status flag means any status,
                // otherwise the flags are ANDed with the stored status.
                if ((ids == null || ids[0] == (long) row[0]) && (status == null || (status & (int) row[3]) != 0)) {
                    c.addRow(row);
                }
            }
            return c;
        }
    }

    /** The system's part: starts the services the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        Intent intent;
        // Drains the queue, so a service started while another one runs is started too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each start is delivered as flags 0 and start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean appThreadsDone() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Any other thread with a com.torbelor. frame anywhere on its stack counts as
                // unfinished app work.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.torbelor.")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Runs the main looper until the condition holds, while background threads and the backend answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 second deadline; fail() throws, ending the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each turn runs posted main-thread work, then sleeps so background threads can post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what was posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
