package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.CDTraining;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.TrainingHandlerAsync;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@Config(qualifiers = "xlarge-land", shadows = AppHarness.HostDownloadManager.class)
public class TrainingTest extends AppHarness {

    private static final String BASICS = "{\"category_id\":1,\"CategoryName\":\"Basics\",\"items\":["
            + "{\"id\":11,\"type\":\"pdf\",\"title\":\"Plan\",\"file\":\"plan.pdf\",\"featured\":1},"
            + "{\"id\":12,\"type\":\"video\",\"title\":\"Intro Talk\",\"file\":\"intro.mp4\"},"
            + "{\"id\":14,\"type\":\"pdf\",\"title\":\"Forms\",\"file\":\"forms.docx\"},"
            + "{\"id\":13,\"type\":\"audio\",\"title\":\"Call\",\"file\":\"call.mp3\"}";
    private static final String ADVANCED = "{\"category_id\":2,\"CategoryName\":\"Advanced\",\"items\":["
            + "{\"id\":21,\"type\":\"pdf\",\"title\":\"Deep\",\"file\":\"deep.pdf\"}]}";
    private static final String BASE = "http://localhost:8089//uploads/training/";
    private static final String WATCH = "http://localhost:8089/watch?v=w1";

    @Override
    protected void writeData() throws IOException {
        write("training.json", "[" + BASICS + "]}," + ADVANCED + "]");
        write("files/uploads/training/plan.pdf", "%PDF-1.4 plan");
        write("files/uploads/training/forms.docx", "forms");
    }

    @Before
    public void tablet() {
        // BaseActivity's static form-factor flag, left set by any phone-sized test before
        BaseActivity.mIsPhone = false;
    }

    /** The host's part: fetches what the app asked DownloadManager for into its destination, and says so. */
    private static void completeDownloads(Context context) throws IOException {
        for (Object[] row : HostDownloadManager.rows) {
            if ((int) row[3] == DownloadManager.STATUS_PENDING) {
                URLConnection con = new URL((String) row[1]).openConnection();
                try (InputStream in = con.getInputStream()) {
                    Files.copy(in, new File(Uri.parse((String) row[2]).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                row[3] = DownloadManager.STATUS_SUCCESSFUL;
                row[4] = con.getContentType();
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) row[0]));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the library, whose weekly sync (UpdateActivity) fills it from the backend. */
    private TrainingMainActivity library(Intent intent) {
        TrainingMainActivity main = Robolectric.buildActivity(TrainingMainActivity.class, intent).setup().get();
        Intent toUpdate = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), toUpdate.getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, toUpdate).setup().get();
        runStartedServices();
        ListView list = main.findViewById(R.id.training_list_view);
        waitFor(() -> update.isFinishing() && list.getAdapter().getCount() == 2);
        assertEquals(TrainingMainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    private TrainingDetailActivity basics() {
        signIn();
        TrainingMainActivity main = library(null);
        click(main.findViewById(R.id.training_list_view), 1);
        return Robolectric.buildActivity(TrainingDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void click(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the list lays out its rows
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static String title(AbsListView list, int position) {
        return ((TrainingDetailActivity.TrainingItem) list.getAdapter().getItem(position)).getTitle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static RuntimeExceptionDao<CDTraining, Integer> items(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class).getCDTrainingDao();
    }

    /** The e-mail the app handed to the share chooser: its text. */
    private static String sharedText(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Training material", send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void browseListsCategoriesAndTheirItems() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.TrainingButton).performClick();
        TrainingMainActivity main = library(shadowOf(home).getNextStartedActivity());
        ListView categories = main.findViewById(R.id.training_list_view);
        assertEquals("Advanced", categories.getAdapter().getItem(0).toString());
        assertEquals("Plan", text(main.findViewById(R.id.iPDF).findViewById(R.id.tvTitle)));

        click(categories, 1);
        TrainingDetailActivity detail = Robolectric.buildActivity(TrainingDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Basics", text(detail.findViewById(R.id.training_detail_title)));
        assertEquals("Plan", title(detail.findViewById(R.id.grid_view1), 1));
        assertEquals("Intro Talk", title(detail.findViewById(R.id.list_view2), 0));

        detail.findViewById(R.id.list_button).performClick();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.columnsLinearLayout).getVisibility());
        assertEquals("Call", title(detail.findViewById(R.id.list_view_three), 0));
        detail.findViewById(R.id.preview_button).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.columnsLinearLayout).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.listViewPopup).getVisibility());
    }

    @Test
    public void categoryRefreshShowsAnItemAddedOnTheBackend() throws IOException {
        TrainingDetailActivity detail = basics();
        write("training.json", "[" + BASICS + ",{\"id\":15,\"type\":\"pdf\",\"title\":\"Workbook\",\"file\":\"wb.pdf\"},"
                + "{\"id\":16,\"type\":\"video\",\"title\":\"Welcome\",\"youtube\":\"" + WATCH + "\"}]}]");
        write("files/youtube/w1.mp4", "video");
        backend.reloadTraining();

        detail.findViewById(R.id.ibRefresh).performClick();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
                .getIntExtra(UpdateCheckService.PARAM_INT_LIBRARY_CATEGORY_ID_TO_REFRESH, -1));
        runStartedServices();
        AbsListView pdfs = detail.findViewById(R.id.grid_view1);
        waitFor(() -> pdfs.getAdapter().getCount() == 3);
        assertEquals("Workbook", title(pdfs, 2));

        // the YouTube item: its file is the stream of the watch page, and a tap opens that page
        waitFor(() -> "http://localhost:8089/youtube/w1.mp4".equals(items(detail).queryForId(16).getFile()));
        AbsListView videos = detail.findViewById(R.id.list_view2);
        int welcome = "Welcome".equals(title(videos, 0)) ? 0 : 1;
        click(videos, welcome);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(WATCH, web.getStringExtra("url"));
    }

    @Test
    public void refreshDropsWhatTheBackendNoLongerHas() throws IOException {
        signIn();
        TrainingMainActivity main = library(null);
        // an item without a full created date does not stop the items after it
        write("training.json", "[" + BASICS.replaceFirst(",\\{\"id\":13.*", "").replace("\"Intro Talk\"", "\"Intro Talk\",\"created\":\"\"") + "]}]");
        backend.reloadTraining();

        main.findViewById(R.id.ibRefresh).performClick();
        runStartedServices();
        ListView categories = main.findViewById(R.id.training_list_view);
        waitFor(() -> categories.getAdapter().getCount() == 1);
        assertEquals(3, items(main).countOf());
        assertEquals(null, items(main).queryForId(13));

        // the background import keeps the stored library when a later item fails to parse
        new TrainingHandlerAsync().parseCategoryJSON("{\"errorcode\":\"0\",\"message\":[{\"category_id\":\"1\",\"permissionCount\":\"1\",\"id\":\"20\"},"
                + "{\"category_id\":\"2\",\"id\":\"21\"}]}", OpenHelperManager.getHelper(main, DatabaseHelper.class).getTrainingDao(), items(main));
        assertEquals(3, items(main).countOf());
    }

    @Test
    public void openingAnItemDownloadsItOpensItAndMarksItSeen() throws IOException {
        TrainingDetailActivity detail = basics();
        AbsListView documents = detail.findViewById(R.id.grid_view1);
        click(documents, 1);
        assertEquals(BASE + "plan.pdf", HostDownloadManager.rows.get(0)[1]);
        completeDownloads(detail);

        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF-1.4 plan", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
        assertTrue(items(detail).queryForId(11).hasBeenSeen());

        click(documents, 0); // forms.docx: no viewer type, so the app offers it via the web
        completeDownloads(detail);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(detail).getNextStartedActivity();
        TrainingDocActivity doc = Robolectric.buildActivity(TrainingDocActivity.class, web).setup().get();
        assertEquals(BASE + "forms.docx", shadowOf((WebView) doc.findViewById(R.id.wvDoc)).getLastLoadedUrl());
    }

    @Test
    public void deleteRemovesTheLocalCopyAndSwapsTheIconsBack() throws IOException {
        // downloaded earlier
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plan.pdf");
        Files.write(local.toPath(), "%PDF-1.4 plan".getBytes());
        TrainingDetailActivity detail = basics();
        View cell = ((AbsListView) detail.findViewById(R.id.grid_view1)).getChildAt(1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.clear_x).getVisibility());

        cell.findViewById(R.id.clear_x).performClick();
        assertFalse(local.exists());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.clear_x).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void shareSendsTheItemsLink() {
        TrainingDetailActivity detail = basics();
        ((AbsListView) detail.findViewById(R.id.grid_view1)).getChildAt(1).findViewById(R.id.emailButton).performClick();
        String text = sharedText(detail);
        assertTrue(text, text.contains("Plan (" + BASE + "plan.pdf)"));
    }

    @Test
    public void emailSelectedSendsTheIntroduction() {
        TrainingDetailActivity detail = basics();
        detail.findViewById(R.id.emailAllSelectedButton).performClick();
        // nothing fills the selection: the e-mail holds the introduction
        assertEquals(detail.getString(R.string.training_detail_email_introduction), sharedText(detail).trim());
    }

    @Test
    public void gridVariantListsACategory() {
        signIn();
        library(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingDetailActivityTwo.class)
                .putExtra("title", "Mentor Moment").putExtra("id", 1);
        TrainingDetailActivityTwo two = Robolectric.buildActivity(TrainingDetailActivityTwo.class, intent).setup().get();
        assertEquals("Mentor Moment", text(two.findViewById(R.id.training_detail_title)));
        assertEquals(4, ((AbsListView) two.findViewById(R.id.gvTrainingItems)).getAdapter().getCount());
    }
}
