/*
 * Serves as a command-line entry point that is run as a Robolectric test. It builds MainActivity
 * and prints the visible text in its window. If the entry property matches a list item exactly, it
 * clicks that item and reports what the click started. An intent without a component is reported
 * as opened outside the app. An activity in the app is built from the intent after AudioService is
 * bound, and it is given twenty rounds of service hand-over and looper idling before its screen is
 * printed.
 */
package com.mivorio.dev137436.app217442;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): opens the launcher as a device would, prints its screen, and with
 * -Dentry="TITLE" chooses that entry and prints what opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(launcher);
        // An empty value, which is also the default, prints only the launcher.
        String entry = System.getProperty("entry", "");
        if (entry.isEmpty()) {
            return;
        }
        ListView list = ((MainActivity) launcher).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched with equals, so the property must equal the item exactly.
            if (entry.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                // Null when the click started no activity.
                Intent next = shadowOf(launcher).getNextStartedActivity();
                if (next == null) {
                    System.out.println("(nothing opened in the app)");
                } else if (next.getComponent() == null) {
                    System.out.println("Opened outside the app: " + next.getAction() + " " + next.getData());
                } else {
                    ServiceController<AudioService> audio = Device.bindAudioService();
                    Activity page = Robolectric.buildActivity(classOf(next), next).setup().get();
                    // Twenty rounds is a fixed bound: work that is started after them is not
                    // waited for.
                    for (int k = 0; k < 20; k++) {
                        Device.runStartedServices(audio);
                        ShadowLooper.idleMainLooper();
                    }
                    print(page);
                }
                return;
            }
        }
        // Reached only when no item matched the property.
        System.out.println("No entry titled \"" + entry + "\"");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an unchecked one, so the run fails with the missing
            // class as its cause.
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity activity) {
        System.out.println("=== " + activity.getTitle() + " ===");
        printViews(activity.getWindow().getDecorView(), "  ");
    }

    private static void printViews(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            // Every entry, not only the rows that fit on the screen.
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + list.getItemAtPosition(i));
            }
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the printout is flat rather than nested.
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
