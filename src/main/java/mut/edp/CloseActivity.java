package mut.edp;

import android.app.Activity;

import java.util.LinkedList;

public class CloseActivity {
    private static LinkedList<Activity> acys = new LinkedList<Activity>();
    public static Activity curActivity;

    public static void add(Activity activity) {
        acys.add(activity);
    }

    public static void remove(Activity activity) {
        acys.remove(activity);
    }

    public static void close() {

        while (acys.size() != 0) {
            Activity activity = acys.poll();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
