/*
 * Keeps a static list of registered activities so that close() can finish all of them at once.
 * Callers add an activity with add and drop it with remove.
 */
package mut.edp;

import android.app.Activity;

import java.util.LinkedList;

public class CloseActivity {
    private static LinkedList<Activity> activities = new LinkedList<Activity>();
    public static Activity curActivity;

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void close() {

        // Each pass of poll takes the head off the list, so the loop ends with the list empty.
        // Activities that are already finishing are dropped without a second finish call.
        while (activities.size() != 0) {
            Activity activity = activities.poll();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
