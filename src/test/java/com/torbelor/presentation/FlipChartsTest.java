package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.torbelor.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
}
