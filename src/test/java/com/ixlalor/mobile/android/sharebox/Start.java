package com.ixlalor.mobile.android.sharebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import sharebox.server.ShareBoxServer;

/**
 * The app's host here: starts the server replacement on this machine with a demo account (login
 * "demo", password "demo", files in target/demo-account), starts the launcher under Robolectric,
 * signs in on the login screen as a user would, and for each screen reached lets the main looper
 * run until it settles, saves a screenshot in target/screens and prints the screen's visible text.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File folder = new File("target/demo-account");
        if ( !folder.exists() ) {
            new File(folder, "Documents").mkdirs();
            Files.write(new File(folder, "Documents/welcome.txt").toPath(), "Welcome to ShareBox".getBytes(StandardCharsets.UTF_8));
        }
        ShareBoxServer server = new ShareBoxServer(0, "demo", "demo", folder, ShareBoxServer.GB).start();
        try {
            ((ShareBoxApplication) RuntimeEnvironment.getApplication()).getConfiguration().setServerUrl(server.getBaseUrl());
            Activity activity = show(Robolectric.buildActivity(MainActivity.class).setup().get(), "1-launcher");
            activity = next(activity);
            if ( activity != null ) {
                EditText login = activity.findViewById(R.id.editLogin);
                EditText password = activity.findViewById(R.id.editPassword);
                login.setText("demo");
                password.setText("demo");
                show(activity, "2-login");
                activity.findViewById(R.id.buttonSignIn).performClick();
                Activity signedIn = null;
                for (int i = 0; i < 200 && signedIn == null; i++) {
                    settle();
                    signedIn = next(activity);
                }
                show(signedIn != null ? signedIn : activity, "3-signed-in");
            }
        } finally {
            server.stop();
        }
    }

    /** The activity that the given one started, created and shown, or null. */
    private static Activity next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if ( intent == null ) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(type, intent).setup().get(), type.getSimpleName());
    }

    /** Runs the main looper, its delayed work and what background threads post to it, for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the screen settle, saves target/screens/NAME.png and prints the screen's visible text. */
    private static Activity show(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name.replace('.', '-') + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n" + text);
        return activity;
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
