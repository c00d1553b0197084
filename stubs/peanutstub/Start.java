// Stand-in, not part of the app: the start command's host part (see README.md).
package peanutstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Index;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import peanutstub.host.AndroidHost;

/**
 * The start command's host part (mvn -q test-compile exec:exec): starts the panel server's
 * replacement and the app under Robolectric, as the launcher would (PeanutApplication, Index,
 * then the Home it opens), and prints the text of the first screen.
 */
@RunWith(AndroidHost.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Activity index = Robolectric.buildActivity(Index.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Home.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Peanut started: " + index.getClass().getSimpleName() + " -> "
                + home.getClass().getSimpleName());
        print(home.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (view.getId() == android.R.id.tabs ? "  [tab] " : ""));
            }
        }
    }
}
