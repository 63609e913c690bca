package com.ixlalor.mobile.android.sharebox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host here: starts the launcher under Robolectric, lets the main looper run until the
 * screen settles, saves a screenshot of the screen it reaches and prints that screen's visible text.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(settle(activity), "start");
    }

    /** Runs the main looper until the shown activity has no more work, and returns it. */
    static Activity settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Activity next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity() == null
                ? activity : activity;
        return next;
    }

    /** Saves target/screens/NAME.png and prints the visible text of the activity's screen. */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        if ( view.getVisibility() != View.VISIBLE ) {
            return;
        }
        if ( view instanceof TextView ) {
            CharSequence shown = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if ( shown != null && shown.length() > 0 ) {
                text.append(shown).append('\n');
            } else if ( hint != null && hint.length() > 0 ) {
                text.append('[').append(hint).append("]\n");
            }
        }
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
