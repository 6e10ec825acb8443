/*
 * Launches MainActivity as the launcher would and follows it for ten fake seconds through any
 * screen that replaces it. It then prints the visible text of whichever screen is left.
 */
package com.dortatro.cain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatro.cain.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.api.ApiUrls;

/**
 * Not a test: starts the app in Robolectric as the launcher does, against the stub server, and
 * prints what the first screen shows. Run: mvn -B -q test -Dtest=FirstScreen; with
 * -Dcain.baseUrl=http://127.0.0.1:8080/app it uses a stub server already running there.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {

    @Test
    public void printFirstScreen() {
        // TestServer is started here only when cain.baseUrl is unset.
        if (System.getProperty("cain.baseUrl") == null) TestServer.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // After each second of looper time, a newly started activity is followed only if the
        // current screen is finishing. A screen that starts another but stays open is still the
        // one printed.
        for (int second = 0; second < 10; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && screen.isFinishing()) {
                screen = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
            }
        }
        StringBuilder out = new StringBuilder("\n=== Cain against " + ApiUrls.baseUrl + "\n=== first screen: "
                + screen.getClass().getSimpleName() + "\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The started intent names its class as a string; an unknown name becomes an
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of every shown TextView (and Button), in layout order. */
    private static void print(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels print too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
