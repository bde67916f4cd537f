package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.MyAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsTest extends AppHarness {

    /** The host's part: the device's phone book, served as the contacts provider serves it. */
    public static class PhoneBook extends ContentProvider {
        static final String[][] PEOPLE = {{"21", "Bob Stone", "555-0101"}, {"22", "Carol King", "555-0102"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                if (uri.getPath().startsWith("/contacts")) {
                    c.addRow(new Object[] {p[0], p[1]});
                } else if (p[0].equals(args[0])) {
                    String[] name = p[1].split(" ");
                    c.addRow(new Object[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, p[1], name[0], name[1]});
                    c.addRow(new Object[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, p[2], "2", null});
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void providePhoneBook() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    private static RuntimeExceptionDao<MyAccount, Integer> accounts() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getMyAccountDao();
    }

    private static void storeContact(int id, String first, String last) {
        MyAccount a = new MyAccount();
        a.setCatId(id);
        a.setFirstName(first);
        a.setLastName(last);
        accounts().create(a);
    }

    private static ContactInfoActivity openContacts(Intent intent) {
        ContactInfoActivity a = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        waitFor(() -> !names(a).isEmpty());
        return a;
    }

    /** The rows as the list shows them. */
    private static List<String> names(Activity a) {
        ListView list = a.findViewById(R.id.contact_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static void search(Activity a, String text) {
        EditText field = a.findViewById(R.id.searchtext);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void browseMergesPhoneAndOwnContactsAndSearchFilters() {
        signIn();
        storeContact(1, "Ann", "Lee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ContactButton).performClick();
        ContactInfoActivity a = openContacts(next(home));

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol King"), names(a));
        search(a, "KING");
        assertEquals(Arrays.asList("Carol King"), names(a));
    }

    @Test
    public void searchWithNoMatchKeepsTheWholeList() {
        ContactInfoActivity a = openContacts(null);
        search(a, "zzz");
        assertEquals(Arrays.asList("Bob Stone", "Carol King"), names(a));
    }

    @Test
    public void addThenEditAContact() {
        ContactInfoActivity list = openContacts(null);
        list.findViewById(R.id.AddContactButton).performClick();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) add.findViewById(R.id.firstnameET)).setText("Dan");
        ((EditText) add.findViewById(R.id.lastnameET)).setText("Moe");
        ((EditText) add.findViewById(R.id.phoneET)).setText("555-0199");
        // a photo from the camera: the host returns it to startActivityForResult
        add.findViewById(R.id.choose_photo_image_button).performClick();
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(add.getCacheDir(), "photo.jpg1").length() > 0);
        add.findViewById(R.id.SaveButton).performClick();

        assertEquals("555-0199", accounts().queryForId(1).getMobile());
        ContactInfoActivity back = openContacts(next(add));
        assertEquals(Arrays.asList("Bob Stone", "Carol King", "Dan Moe"), names(back));

        // a tap on the row opens the stored contact for editing
        ListView rows = back.findViewById(R.id.contact_listview);
        shadowOf(rows).performItemClick(2);
        AddContactActivity edit = Robolectric.buildActivity(AddContactActivity.class, next(back)).setup().get();
        assertEquals("Moe", ((EditText) edit.findViewById(R.id.lastnameET)).getText().toString());
        assertTrue(((ImageView) edit.findViewById(R.id.photoIV)).getDrawable() != null);
        edit.findViewById(R.id.clear_photo_image_button).performClick();
        ((EditText) edit.findViewById(R.id.companyET)).setText("Acme");
        edit.findViewById(R.id.SaveButton).performClick();

        MyAccount stored = accounts().queryForId(1);
        assertEquals("Acme", stored.getCompany());
        assertEquals("Dan", stored.getFirstName());
        assertEquals(0, new File(edit.getCacheDir(), "photo.jpg1").length());
    }

    @Test
    public void deleteRemovesTheContactPickedFromASearch() {
        storeContact(1, "Ann", "Lee");
        storeContact(2, "Dan", "Moe");
        ContactInfoActivity a = openContacts(null);
        search(a, "moe");

        a.findViewById(R.id.DeleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertNull(accounts().queryForId(2));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol King"), names(a));
    }
}
