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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StatsServer;

/** Starts the stand-in server, points the app's http at it, and drives the app as a user would. */
public abstract class AppTestSupport {
	static int serverPort;
	static final AtomicInteger portalHits = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws IOException {
		serverPort = StatsServer.start(0, "stubs/stats-data.txt").getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		proxyTo(serverPort);
	}

	@After
	public void networkBack() {
		proxyTo(serverPort);
	}

	/** Sends the app's http to a port: the server's, 1 where nothing listens (network down), or a portal's. */
	static void proxyTo(int port) {
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Starts a server that answers every request with 200 and a web page, as a Wi-Fi login portal does. */
	static int portal() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>Wi-Fi login</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
			portalHits.incrementAndGet();
		});
		server.start();
		return server.getAddress().getPort();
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

	/** The XListView's "load more" footer, its last view. */
	static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static void loadMore(ListView list) {
		footer(list).performClick();
	}

	/** Taps "load more" with the network down and waits until the footer stops loading. */
	static void loadMoreOffline(final ListView list) throws Exception {
		proxyTo(1);
		loadMore(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE);
		proxyTo(serverPort);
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
