package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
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
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.torbelor.backend.BackendServer;
import com.torbelor.model.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FlipChartsTest extends AppHarness {

    private static final String SLIDE1 = "{\"slideID\":400,\"slidePosition\":1,\"slidePic\":\"a.png\",\"slide_name\":\"Welcome\","
            + "\"audioFilename\":\"welcome-audio.mp3\",\"videoFilename\":\"welcome-video.mp4\","
            + "\"pdfFilename\":\"welcome-guide.pdf\",\"webURL\":\"www.example.com/plan\"}";

    @Override
    protected void writeData() throws IOException {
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
        return next(preview, MainActivity.class);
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
}
