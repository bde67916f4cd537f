package com.torbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbelor.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (not a test; see README): starts the backend replacement with stubs/server/sample,
 * launches the manifest's MAIN/LAUNCHER activity under Robolectric, prints the texts on its screen
 * and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(new File("stubs/server/sample"));
        backend.start();
        try {
            String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
            // Matches only an activity whose first intent-filter lists MAIN then LAUNCHER in
            // exactly this attribute form; other layouts or spacing inside the tags do not match.
            Matcher m = Pattern.compile("<activity[^>]*android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                    + "<action android:name=\"android.intent.action.MAIN\" />\\s*"
                    + "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
            // The find results are not checked: with no match, group() throws
            // IllegalStateException.
            m.find();
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            pkg.find();
            // A name starting with "." is relative to the manifest package: package "a.b" and
            // ".Main" give "a.b.Main".
            String name = m.group(1).startsWith(".") ? pkg.group(1) + m.group(1) : m.group(1);
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name)).setup().get();
            // Runs the work posted to the main thread, so the screen is filled in before its texts
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + name + ":");
            printTexts(root);
            // createBitmap throws on a zero width or height, so this needs the laid-out decor
            // view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The target directory must already exist or this throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            // Stopped on every path, so a failing launch does not leave the backend running.
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text prints the hint in brackets; a missing hint prints "[null]".
            String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
