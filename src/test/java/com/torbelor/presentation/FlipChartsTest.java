package com.torbelor.presentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Flip charts on a phone; category 200 and deck 300 have ids above 127. */
@Config(shadows = AppHarness.HostDownloadManager.class)
public class FlipChartsTest extends AppHarness {


    private final List<ActivityController<MainActivity>> shown = new ArrayList<>();

    @Override
    protected void writeData() throws IOException {
        write("messages.json", "[{MessageID:1,Title:'Hello',Message:'New deck',Date:'2015-06-01'}]");
        writeCharts(",{presentationID:301,title:'Products',thumbnail:'s2.png',date:'2015-06-01',"
                + "slides:[{slideID:402,slidePosition:1,slidePic:'s2.png'}]}", ",{categoryID:2,name:'Training',presentations:[]}");
        for (int i = 1; i <= 2; i++) {
            write("files/uploads/presentation/s" + i + ".png", "");
            Files.copy(new File("stubs/server/sample/files/uploads/presentation/1_s" + i + ".png").toPath(),
                    new File(data, "files/uploads/presentation/s" + i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Category 200 holds deck 300 (slide 1 with media and a link, slide 2 without) and the given decks. */
    private void writeCharts(String decks, String categories) throws IOException {
        write("flipcharts.json", "[{categoryID:200,name:'Sales',presentations:[{presentationID:300,title:'Opportunity',"
                + "thumbnail:'s1.png',date:'2015-06-01',slides:[{slideID:400,slidePosition:1,slidePic:'s1.png',"
                + "audioFilename:'welcome-audio.mp3',videoFilename:'welcome-video.mp4',pdfFilename:'welcome-guide.pdf',"
                + "webURL:'www.example.com/plan'},{slideID:401,slidePosition:2,slidePic:'s2.png'}]}" + decks + "]}" + categories + "]");
    }

    private static String uploads(String path) {
        return RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/uploads/" + path;
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Signs in and refreshes the flip charts from the list screen (its 12-hour update is done). */
    private void refreshed() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("com.torbelor.app.datetime.PRESENTATION_UPDATE", System.currentTimeMillis()).commit();
        FlipChartActivity charts = Robolectric.buildActivity(FlipChartActivity.class).setup().get();
        charts.findViewById(R.id.ibRefresh).performClick();
        runStartedServices();
        DatabaseHelper db = OpenHelperManager.getHelper(charts, DatabaseHelper.class);
        waitFor(() -> db.getPresentationDao().queryForId(300) != null && db.getPresentationDao().queryForId(301) != null);
    }

    /** Opens deck 300 from its preview screen, as the deck list starts it, and returns the presentation. */
    private MainActivity openDeck() {
        FlipChartPreviewActivity preview = Robolectric.buildActivity(FlipChartPreviewActivity.class, new Intent()
                .putExtra("current_category", 200).putExtra("current_presentation", 300)).setup().get();
        preview.findViewById(R.id.viewPresentationBtn).performClick();
        runStartedServices();
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        shown.add(Robolectric.buildActivity(MainActivity.class, started(preview, MainActivity.class)).setup());
        return shown.get(shown.size() - 1).get();
    }

    /** Leaves the presentations (MainActivity keeps its drawing board in a static field until then). */
    @After
    public void leavePresentations() {
        shown.forEach(ActivityController::destroy);
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void stroke(Activity a) {
        View v = ((FingerPaintFragment) a.getFragmentManager().findFragmentById(R.id.rel_layout)).mCanvasView;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 30, 0));
    }

    private static int pixel(Activity a, String file) {
        return BitmapFactory.decodeFile(new File(a.getFilesDir(), file).getPath()).getPixel(20, 20);
    }

    @Test
    public void browseAfterTheTwelveHourUpdateAndRefresh() throws IOException {
        signIn();
        FlipChartActivity first = Robolectric.buildActivity(FlipChartActivity.class).setup().get();
        assertTrue(first.isFinishing());
        UpdateActivity update = next(first, UpdateActivity.class);
        runStartedServices();
        waitFor(update::isFinishing);
        ListView categories = next(update, FlipChartActivity.class).findViewById(R.id.categoriesLV);
        waitFor(() -> categories.getCount() == 2);
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        FlipChartPresentationsActivity decks = next((Activity) categories.getContext(), FlipChartPresentationsActivity.class);
        ListView titles = decks.findViewById(R.id.presentationsLV);
        assertEquals(2, titles.getCount());
        titles.performItemClick(titles.getChildAt(0), 0, 0);
        assertEquals(300, shadowOf(decks).getNextStartedActivity().getIntExtra("current_presentation", 0));

        // the server drops category Training and adds deck Pricing
        backend.stop();
        writeCharts(",{presentationID:302,title:'Pricing',thumbnail:'',date:'2015-06-01',slides:[]}", "");
        backend = new BackendServer(data);
        backend.start();
        decks.findViewById(R.id.ibRefresh).performClick();
        runStartedServices();
        waitFor(() -> categories.getCount() == 1);
        waitFor(() -> "Pricing".equals(titles.getAdapter().getItem(1)));
    }

    @Test
    public void downloadOpensTheDeckAndAnUnchangedDeckIsNotDownloadedAgain() throws IOException {
        refreshed();
        MainActivity main = openDeck();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // the first slide's video and pdf are queued quietly
        assertEquals(2, HostDownloadManager.rows.size());

        // a second download would unpack slide 2 over this stand-in
        File slide1 = new File(main.getCacheDir(), "300_s1.jpg");
        File slide2 = new File(main.getCacheDir(), "300_s2.jpg");
        Files.copy(slide1.toPath(), slide2.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(2, ((ViewPager) openDeck().findViewById(R.id.pager)).getAdapter().getCount());
        assertArrayEquals(Files.readAllBytes(slide1.toPath()), Files.readAllBytes(slide2.toPath()));
    }

    private static Object lastDownload() {
        return HostDownloadManager.rows.get(HostDownloadManager.rows.size() - 1)[1];
    }

    /** Downloads the decks of category 200 from its deck list with a button of the dialog; returns the media queued. */
    private int downloadAll(int button) {
        FlipChartPresentationsActivity decks = Robolectric.buildActivity(FlipChartPresentationsActivity.class,
                new Intent().putExtra("current_category", 200)).setup().get();
        decks.findViewById(R.id.ibDownloadAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> {
            runStartedServices();
            return !progress.isShowing();
        });
        return HostDownloadManager.rows.size();
    }

    @Test
    public void downloadAllFlipChartsOnlyThenAllWithMedia() {
        refreshed();
        assertEquals(0, downloadAll(AlertDialog.BUTTON_NEGATIVE));
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(new File(cache, "300_s2.jpg").exists() && new File(cache, "301_s1.jpg").exists());
        assertEquals(2, downloadAll(AlertDialog.BUTTON_POSITIVE));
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
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("300_t2.jpg", toAdd.getAdapter().getItem(0));

        View root = main.findViewById(android.R.id.content);
        click(root, "Remove all");
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(2, toAdd.getAdapter().getCount());
        click(root, "Add all");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, toAdd.getAdapter().getCount());
        click(root, "Hide");
        assertEquals(View.GONE, main.findViewById(R.id.slides_panel).getVisibility());
        assertEquals(View.VISIBLE, plus.getVisibility());
    }

    @Test
    public void slideMediaAndLinkFromTheMenu() {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // the host's part: the audio stream
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uploads("audioFiles/welcome-audio.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_audio);
        assertTrue(player[0].isPlaying());

        menu(main, R.id.menu_pdf);
        assertEquals(uploads("pdfFiles/welcome-guide.pdf"), lastDownload());
        menu(main, R.id.menu_video);
        assertEquals(uploads("videoFiles/welcome-video.mp4"), lastDownload());
        menu(main, R.id.menu_web);
        assertEquals("http://www.example.com/plan", started(main, WebActivity.class).getStringExtra("url"));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        menu(main, R.id.menu_pdf);
        assertEquals(main.getString(R.string.presentation_no_pdf_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawOnASlideAndOnTheWhiteboard() {
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_draw);
        menu(main, R.id.menu_green);
        stroke(main);
        menu(main, R.id.menu_draw2);
        assertEquals(Color.GREEN, pixel(main, "300_o400.png"));

        menu(main, R.id.menu_white_board);
        stroke(main);
        menu(main, R.id.menu_clear2);
        menu(main, R.id.menu_white_board);
        assertEquals(0, pixel(main, "whiteboard.png"));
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
        ((EditText) main.findViewById(R.id.webET)).setText("www.example.com/ann");

        // the host's part: the camera returns a picture
        main.findViewById(R.id.choose_photo_image_button).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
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
        assertEquals("Ann Marie|Smith|555-0100|www.example.com/ann",
                user.getFirstName() + "|" + user.getLastName() + "|" + user.getPhone() + "|" + user.getPersonalURL());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailTheAnnotatedDeckAsPdf() throws IOException {
        refreshed();
        MainActivity main = openDeck();
        menu(main, R.id.menu_draw);
        stroke(main);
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
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains(uploads("finalPDFs/" + name)));
        assertTrue(body, body.contains("\"Opportunity\"") && body.contains("www.example.com/plan"));
    }

    @Test
    public void leaveNotificationsAndRegisterForPush() {
        // the host's part: this device has its GCM registration (Home hands it to the app)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GCMRegistrar_registration_id", "reg-1").commit();
        refreshed();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> OpenHelperManager.getHelper(home, DatabaseHelper.class).getNotificationDao().countOf() == 1);
        MainActivity main = openDeck();

        menu(main, R.id.menu_notifications);
        assertEquals(1, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getCount());

        menu(main, R.id.menu_register_for_notifications);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.pushTokens(-1).contains("reg-1"));
        menu(main, R.id.menu_register_for_notifications);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> backend.pushTokens(-1).isEmpty());

        menu(main, R.id.menu_homemenu);
        started(main, HomeActivity.class);
        menu(main, R.id.menu_flipcharts);
        started(main, FlipChartActivity.class);
    }
}
