package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.example.android.apis.graphics.FingerPaintFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mobeta.android.dslv.DragSortListView;

import com.torbelor.backend.BackendServer;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Config(shadows = FlipChartsTest.HostDownloadManager.class)
public class FlipChartsTest extends AppHarness {

    /** The host's DownloadManager: Robolectric's, with a query cursor the app can walk (Robolectric's lacks isAfterLast). */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new MatrixCursor(new String[] {DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_URI});
        }
    }

    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    private static final String SLIDE1 = "{\"slideID\":400,\"slidePosition\":1,\"slidePic\":\"a.png\",\"slide_name\":\"Welcome\","
            + "\"audioFilename\":\"welcome-audio.mp3\",\"videoFilename\":\"welcome-video.mp4\","
            + "\"pdfFilename\":\"welcome-guide.pdf\",\"webURL\":\"www.example.com/plan\"}";

    @Override
    protected void writeData() throws IOException {
        write("messages.json", "[{\"MessageID\":1,\"Title\":\"Hello\",\"Message\":\"New deck\",\"Date\":\"2015-06-01\"}]");
        writeCharts(",{\"presentationID\":301,\"title\":\"Products\",\"thumbnail\":\"b.png\",\"date\":\"2015-06-01\","
                + "\"slides\":[{\"slideID\":402,\"slidePosition\":1,\"slidePic\":\"b.png\"}]}");
        for (String name : new String[] {"a.png", "b.png"}) {
            File f = new File(data, "files/uploads/presentation/" + name);
            f.getParentFile().mkdirs();
            Files.copy(new File("stubs/server/sample/files/uploads/presentation/1_s" + (name.equals("a.png") ? 1 : 2) + ".png").toPath(), f.toPath());
        }
    }

    /** Category 200 holds deck 300 (two slides) and the given other deck. */
    private void writeCharts(String other) throws IOException {
        write("flipcharts.json", "[{\"categoryID\":200,\"name\":\"Sales\",\"presentations\":["
                + "{\"presentationID\":300,\"title\":\"Opportunity\",\"thumbnail\":\"a.png\",\"date\":\"2015-06-01\",\"slides\":["
                + SLIDE1 + ",{\"slideID\":401,\"slidePosition\":2,\"slidePic\":\"b.png\"}]}"
                + other + "]}" + (other.contains("301") ? ",{\"categoryID\":2,\"name\":\"Training\",\"presentations\":[]}]" : "]"));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int rows(Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter().getCount();
    }

    /** Signs in, refreshes the flip charts from the list screen and waits until deck 300 is stored. */
    private void refreshed() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("com.torbelor.app.datetime.PRESENTATION_UPDATE", System.currentTimeMillis()).commit();
        FlipChartActivity list = Robolectric.buildActivity(FlipChartActivity.class).setup().get();
        list.findViewById(R.id.ibRefresh).performClick();
        runStartedServices();
        DatabaseHelper db = OpenHelperManager.getHelper(list, DatabaseHelper.class);
        waitFor(() -> db.getPresentationDao().queryForId(300) != null && db.getPresentationDao().queryForId(301) != null);
    }

    /** Opens deck 300 from its preview screen (as the deck list starts it) and returns the presentation shown. */
    private MainActivity openDeck() {
        FlipChartPreviewActivity preview = Robolectric.buildActivity(FlipChartPreviewActivity.class, new Intent()
                .putExtra("current_category", 200).putExtra("current_presentation", 300)).setup().get();
        preview.findViewById(R.id.viewPresentationBtn).performClick();
        runStartedServices();
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        opened.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Leaves the presentations shown (their drawing boards are kept in static fields until then). */
    @After
    public void leavePresentations() {
        opened.forEach(ActivityController::destroy);
    }

    @Test
    public void browseAfterTheTwelveHourUpdateAndRefresh() throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn();
        FlipChartActivity first = Robolectric.buildActivity(FlipChartActivity.class).setup().get();
        assertTrue(first.isFinishing());
        UpdateActivity update = next(first, UpdateActivity.class);
        runStartedServices();
        waitFor(update::isFinishing);
        FlipChartActivity list = next(update, FlipChartActivity.class);
        waitFor(() -> rows(list, R.id.categoriesLV) == 2);
        ListView categories = list.findViewById(R.id.categoriesLV);
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        FlipChartPresentationsActivity decks = next(list, FlipChartPresentationsActivity.class);
        assertEquals(2, rows(decks, R.id.presentationsLV));
        ListView titles = decks.findViewById(R.id.presentationsLV);
        titles.performItemClick(titles.getChildAt(0), 0, 0);
        assertEquals(300, shadowOf(decks).getNextStartedActivity().getIntExtra("current_presentation", 0));

        // the server drops category Training and adds deck Pricing
        backend.stop();
        writeCharts(",{\"presentationID\":302,\"title\":\"Pricing\",\"thumbnail\":\"\",\"date\":\"2015-06-01\",\"slides\":[]}");
        backend = new BackendServer(data);
        backend.start();
        decks.findViewById(R.id.ibRefresh).performClick();
        runStartedServices();
        waitFor(() -> rows(list, R.id.categoriesLV) == 1);
        waitFor(() -> ((ListView) decks.findViewById(R.id.presentationsLV)).getAdapter().getItem(1).equals("Pricing"));
    }

    @Test
    public void downloadOpensTheDeckAndAnUnchangedDeckIsNotDownloadedAgain() throws IOException {
        refreshed();
        MainActivity main = openDeck();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        File slide = new File(main.getCacheDir(), "300_s2.jpg");
        assertTrue(slide.exists());
        // the slide's video and pdf are queued quietly
        assertEquals(2, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // a second download would unpack slide 2 over this stand-in
        File first = new File(main.getCacheDir(), "300_s1.jpg");
        Files.copy(first.toPath(), slide.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(2, ((ViewPager) openDeck().findViewById(R.id.pager)).getAdapter().getCount());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(slide.toPath()));
    }

    /** Downloads every deck of category 200 from its deck list with the given option of the dialog. */
    private int downloadAll(int button) {
        FlipChartPresentationsActivity decks = Robolectric.buildActivity(FlipChartPresentationsActivity.class,
                new Intent().putExtra("current_category", 200)).setup().get();
        decks.findViewById(R.id.ibDownloadAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> {
            runStartedServices();
            return !progress.isShowing();
        });
        return shadowOf((DownloadManager) decks.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void downloadAllFlipChartsOnlyThenAllWithMedia() {
        refreshed();
        assertEquals(0, downloadAll(AlertDialog.BUTTON_NEGATIVE));
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(new File(cache, "300_s2.jpg").exists());
        assertTrue(new File(cache, "301_s1.jpg").exists());
        // with media: the video and pdf of deck 300's first slide
        assertEquals(2, downloadAll(AlertDialog.BUTTON_POSITIVE));
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickText(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickText(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    @Test
    public void presentReorderRemoveAndAddSlidesInTheSidePanels() {
        refreshed();
        MainActivity main = openDeck();
        ViewPager pager = main.findViewById(R.id.pager);
        View plus = main.findViewById(R.id.plusBtn);
        plus.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.slides_panel).getVisibility());
        plus.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.slides_to_add_panel).getVisibility());
        assertEquals(View.GONE, plus.getVisibility());

        DragSortListView deck = main.findViewById(R.id.slides_in_deck_list);
        DragSortListView toAdd = main.findViewById(R.id.slides_to_add_list);
        deck.moveItem(0, 1);
        assertEquals("300_t2.jpg", deck.getAdapter().getItem(0));
        deck.removeItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("300_t2.jpg", toAdd.getAdapter().getItem(0));

        View root = main.findViewById(android.R.id.content);
        clickText(root, "Remove all");
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(2, toAdd.getAdapter().getCount());
        clickText(root, "Add all");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, toAdd.getAdapter().getCount());
        clickText(root, "Hide");
        assertEquals(View.GONE, main.findViewById(R.id.slides_panel).getVisibility());
        assertEquals(View.VISIBLE, plus.getVisibility());
    }

    @Test
    public void slideMediaAndLinkFromTheMenu() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/uploads/";
        // the host's part: the audio stream
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "audioFiles/welcome-audio.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_audio);
        assertTrue(players.get(players.size() - 1).isPlaying());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        menu(main, R.id.menu_pdf);
        assertEquals(Uri.parse(base + "pdfFiles/welcome-guide.pdf"),
                shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri());
        menu(main, R.id.menu_video);
        assertEquals(Uri.parse(base + "videoFiles/welcome-video.mp4"),
                shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri());
        menu(main, R.id.menu_web);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/plan", web.getStringExtra("url"));

        // slide 2 has no pdf
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        menu(main, R.id.menu_pdf);
        assertEquals(main.getString(R.string.presentation_no_pdf_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 30, 0));
    }

    private static FingerPaintFragment board(Activity a) {
        return (FingerPaintFragment) a.getFragmentManager().findFragmentById(R.id.rel_layout);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawOnASlideAndOnTheWhiteboard() {
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_draw);
        menu(main, R.id.menu_green);
        stroke(board(main).mCanvasView);
        menu(main, R.id.menu_draw2);
        int p = BitmapFactory.decodeFile(new File(main.getFilesDir(), "300_o400.png").getPath()).getPixel(20, 20);
        assertEquals(Color.GREEN, p);

        menu(main, R.id.menu_white_board);
        stroke(board(main).mCanvasView);
        menu(main, R.id.menu_clear2);
        menu(main, R.id.menu_white_board);
        assertEquals(0, BitmapFactory.decodeFile(new File(main.getFilesDir(), "whiteboard.png").getPath()).getPixel(20, 20));
    }

    @Test
    public void coverSlideFromTheUserWithAPhotoSavesTheNames() {
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_contact_info);
        EditText name = main.findViewById(R.id.nameET);
        assertEquals("Ann Lee", name.getText().toString());
        assertEquals("ann@localhost", ((EditText) main.findViewById(R.id.emailET)).getText().toString());
        name.setText("Ann Marie Smith");
        ((EditText) main.findViewById(R.id.phoneET)).setText("555-0100");

        // the host's part: the camera returns a picture
        main.findViewById(R.id.choose_photo_image_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ImageView photo = main.findViewById(R.id.photoIV);
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
        main.findViewById(R.id.clear_photo_image_button).performClick();
        assertNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

        File cover = new File(main.getFilesDir(), "finalCoverSlide.png");
        cover.delete();
        menu(main, R.id.menu_contact_info);
        assertTrue(cover.exists());
        User user = OpenHelperManager.getHelper(main, DatabaseHelper.class).getUserDao().queryForId(7);
        assertEquals("Ann Marie", user.getFirstName());
        assertEquals("Smith", user.getLastName());
        assertEquals("555-0100", user.getPhone());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailTheAnnotatedDeckAsPdf() throws IOException {
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_draw);
        stroke(board(main).mCanvasView);
        menu(main, R.id.menu_make_pdf);
        waitFor(() -> backend.lastPdfName() != null);

        String name = backend.lastPdfName();
        try (PDDocument pdf = Loader.loadPDF(backend.fileBytes("uploads/finalPDFs/" + name))) {
            // cover, slide 1 with the drawing over it, slide 2
            assertEquals(3, pdf.getNumberOfPages());
            assertEquals(2, ((Collection<?>) pdf.getPage(1).getResources().getXObjectNames()).size());
        }
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains(main.getString(R.string.base_url) + "/uploads/finalPDFs/" + name));
        assertTrue(body, body.contains("\"Opportunity\""));
        assertTrue(body, body.contains("www.example.com/plan"));
    }

    @Test
    public void leaveNotificationsAndRegisterForPush() throws IOException {
        // the host's part: this device already has its GCM registration
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GCMRegistrar_registration_id", "reg-1").commit();
        refreshed();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DatabaseHelper db = OpenHelperManager.getHelper(home, DatabaseHelper.class);
        waitFor(() -> db.getNotificationDao().countOf() == 1);
        MainActivity main = openDeck();

        menu(main, R.id.menu_notifications);
        assertEquals(1, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount());

        menu(main, R.id.menu_register_for_notifications);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> backend.pushTokens(-1).contains("reg-1"));
        menu(main, R.id.menu_register_for_notifications);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> backend.pushTokens(-1).isEmpty());

        menu(main, R.id.menu_homemenu);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main, R.id.menu_flipcharts);
        assertEquals(FlipChartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
