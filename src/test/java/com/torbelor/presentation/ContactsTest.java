package com.torbelor.presentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric tests of ContactInfoActivity, which lists the phone book (DeviceContacts: Bob Stone,
 * Carol King) together with the MyAccount rows stored on the device.
 */
public class ContactsTest extends AppHarness {

    @Before
    public void providePhoneBook() {
        // Runs before every test so the activity's contacts queries reach DeviceContacts; a test
        // may register another provider under the same authority afterwards to replace it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    private static RuntimeExceptionDao<MyAccount, Integer> accounts() {
        // Uses the same helper the app gets from OpenHelperManager, so rows written here are the
        // rows the screens read.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getMyAccountDao();
    }

    private static void store(int id, String first, String last) {
        MyAccount a = new MyAccount();
        a.setCatId(id);
        a.setFirstName(first);
        a.setLastName(last);
        accounts().create(a);
    }

    private static ContactInfoActivity openContacts(Intent intent) {
        ContactInfoActivity a = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        // Returns only once at least one row is shown, so callers must open the screen with some
        // contact present or this wait never ends.
        waitFor(() -> !names(a).isEmpty());
        return a;
    }

    /** The rows as the list shows them. */
    private static List<String> names(Activity a) {
        ListView list = a.findViewById(R.id.contact_listview);
        List<String> names = new ArrayList<>();
        // A list with no adapter yet counts as empty rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; the cast relies on each row
            // being a TextView.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static void search(Activity a, String text) {
        EditText field = a.findViewById(R.id.searchtext);
        field.setText(text);
        // Setting the text alone does not filter; the search runs on the editor's search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void browseMergesPhoneAndOwnContactsAndSearchFilters() {
        signIn();
        store(1, "Ann", "Lee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ContactButton).performClick();
        // Passes on the intent Home started, so the list sees whatever Home put in it.
        ContactInfoActivity a = openContacts(shadowOf(home).getNextStartedActivity());

        // Rows come out sorted by name whichever source they come from: the stored Ann sits before
        // the phone book's Bob.
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol King"), names(a));
        // Upper-case "KING" still finds "Carol King", so the match ignores case.
        search(a, "KING");
        assertEquals(Arrays.asList("Carol King"), names(a));
    }

    @Test
    public void searchWithNoMatchKeepsTheWholeList() {
        ContactInfoActivity a = openContacts(null);
        search(a, "zzz");
        // A search with no match leaves the full list rather than an empty one.
        assertEquals(Arrays.asList("Bob Stone", "Carol King"), names(a));
    }

    @Test
    public void addThenEditAContact() {
        ContactInfoActivity list = openContacts(null);
        list.findViewById(R.id.AddContactButton).performClick();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        type(add, R.id.firstnameET, "Dan");
        type(add, R.id.lastnameET, "Moe");
        type(add, R.id.phoneET, "555-0199");
        add.findViewById(R.id.choose_photo_image_button).performClick();
        // Only the chooser's action is checked; no picture is returned, so the save goes ahead
        // without a photo.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
        add.findViewById(R.id.SaveButton).performClick();

        // The new contact is the first stored row, so it has id 1.
        assertEquals("555-0199", accounts().queryForId(1).getMobile());
        // Saving starts the list again; reopening from that intent shows the new row.
        ContactInfoActivity back = openContacts(shadowOf(add).getNextStartedActivity());
        assertEquals(Arrays.asList("Bob Stone", "Carol King", "Dan Moe"), names(back));

        // Position 2 is Dan Moe in the sorted list.
        shadowOf((ListView) back.findViewById(R.id.contact_listview)).performItemClick(2);
        AddContactActivity edit = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(back).getNextStartedActivity()).setup().get();
        assertEquals("Moe", ((EditText) edit.findViewById(R.id.lastnameET)).getText().toString());
        type(edit, R.id.companyET, "Acme");
        edit.findViewById(R.id.SaveButton).performClick();

        assertEquals("Acme", accounts().queryForId(1).getCompany());
        // Fields left alone keep their values when only the company is edited.
        assertEquals("Dan", accounts().queryForId(1).getFirstName());
    }

    @Test
    public void deleteRemovesTheContactPickedFromASearch() {
        store(1, "Ann", "Lee");
        store(2, "Dan", "Moe");
        ContactInfoActivity a = openContacts(null);
        // Lower-case "moe" narrows the list to Dan, so the delete below must hit id 2 and leave
        // Ann.
        search(a, "moe");

        a.findViewById(R.id.DeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirm button run before the checks.
        shadowOf(getMainLooper()).idle();

        assertNull(accounts().queryForId(2));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carol King"), names(a));
    }

    /** A device whose phone book is empty. */
    public static class EmptyPhoneBook extends HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new MatrixCursor(projection);
        }
    }

    private static void deleteShownContact(Activity a) {
        a.findViewById(R.id.DeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void deleteOnAPhoneBookContactLeavesIt() {
        ContactInfoActivity a = openContacts(null);
        deleteShownContact(a);   // Bob Stone, only in the phone book

        // The screen stays open and the phone-book row survives a delete.
        assertFalse(a.isFinishing());
        assertEquals(Arrays.asList("Bob Stone", "Carol King"), names(a));
    }

    @Test
    public void deletingTheOnlyContactLeavesAnEmptyForm() {
        // Replaces DeviceContacts before the screen opens, so Ann is the only contact.
        Robolectric.setupContentProvider(EmptyPhoneBook.class, ContactsContract.AUTHORITY);
        store(1, "Ann", "Lee");
        ContactInfoActivity a = openContacts(null);
        assertEquals("Ann", ((EditText) a.findViewById(R.id.firstname)).getText().toString());
        deleteShownContact(a);

        assertNull(accounts().queryForId(1));
        // With nothing left, the list is empty and the detail form is cleared.
        assertEquals(List.of(), names(a));
        assertEquals("", ((EditText) a.findViewById(R.id.firstname)).getText().toString());
    }

    @Test
    public void editingAPhoneBookContactOpensItFilledAndSavesIt() {
        ContactInfoActivity list = openContacts(null);
        // Position 0 is Bob Stone, who exists only in the phone book.
        shadowOf((ListView) list.findViewById(R.id.contact_listview)).performItemClick(0);
        AddContactActivity edit = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Stone", ((EditText) edit.findViewById(R.id.lastnameET)).getText().toString());
        assertEquals("bob@x.org", ((EditText) edit.findViewById(R.id.emailET)).getText().toString());
        type(edit, R.id.companyET, "Acme");
        edit.findViewById(R.id.SaveButton).performClick();

        // Saving a phone-book contact stores it as the first MyAccount row, copying the phone
        // book's name and e-mail.
        MyAccount bob = accounts().queryForId(1);
        assertEquals("Bob", bob.getFirstName());
        assertEquals("bob@x.org", bob.getEmail());
        assertEquals("Acme", bob.getCompany());
    }
}
