package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StatsServer;

/** Starts the stand-in server, points the app's http at it, and drives the app as a user would. */
public abstract class AppTestSupport {

	@BeforeClass
	public static void startServer() throws IOException {
		int port = StatsServer.start(0, "stubs/stats-data.txt").getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper until the condition holds (work ends on worker threads). */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Consent given, then logs in from the login screen; returns MainActivity on its main screen. */
	static MainActivity login(String user, String password) throws Exception {
		SharedPreferencesUtils.setPrivacyBoolean(RuntimeEnvironment.getApplication(), false);
		final MainActivity main = launch();
		((EditText) main.findViewById(R.id.et_userName)).setText(user);
		((EditText) main.findViewById(R.id.et_password)).setText(password);
		main.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> main.findViewById(R.id.hello_name) != null);
		return main;
	}

	/** The activity that the app started last, created and shown. */
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(intent + " starts " + type, intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Rows of an XListView's adapter, header and footer left out. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	/** Taps the XListView's "load more" footer, its last view. */
	static void loadMore(ListView list) {
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).performClick();
	}

	/** The view of row "row" (from 0) of an XListView, past its header. */
	static View rowView(ListView list, int row) {
		return list.getAdapter().getView(row + 1, null, list);
	}

	/** The text of view "id" in row "row" of an XListView. */
	static String row(ListView list, int row, int id) {
		return ((TextView) rowView(list, row).findViewById(id)).getText().toString();
	}

	/** Taps row "row" (from 0) of an XListView, as the user would. */
	static void clickRow(ListView list, int row) {
		list.performItemClick(rowView(list, row), row + 1, list.getItemIdAtPosition(row + 1));
	}

	/** Picks "<year>年" in a year spinner of seven years. */
	static void selectYear(Spinner spinner, String year) {
		assertEquals(7, spinner.getCount());
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((Map<?, ?>) spinner.getItemAtPosition(i)).get("txt").equals(year + "年")) {
				spinner.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row "row" of a query's list and returns the detail screen that it opens. */
	static EnterpriseActivity openDetail(final DataQueryActivity query, ListView list, int row) throws Exception {
		clickRow(list, row);
		waitUntil(() -> shadowOf(query).peekNextStartedActivity() != null);
		return next(EnterpriseActivity.class);
	}
}
