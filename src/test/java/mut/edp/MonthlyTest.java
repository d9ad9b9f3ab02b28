/*
 * Robolectric tests of the data menu and the yearly file screens. yearlyFiles logs in, opens the
 * menu, checks that the granted types have light backgrounds, opens the file list and queries a
 * chosen year; the tests then cover paging, downloading a file into the app's files directory and
 * opening it through a FileProvider, a failing download, refused file names, and the menu for an
 * account with fewer rights.
 */
package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonthlyTest extends AppTestSupport {

	/** Logs in as zhangsan, opens the data menu and the yearly files, and queries the given year. */
	static MonthlyQueryActivity yearlyFiles(String year) throws Exception {
		MainActivity main = login("zhangsan", "123456");
		click(main, R.id.btn_dataQuery);
		MonthlyTypeActivity menu = next(MonthlyTypeActivity.class);
		assertEquals(R.drawable.btn_monthly1_light_bg,
				shadowOf(menu.findViewById(R.id.btn_monthly_type1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_monthly3_light_bg,
				shadowOf(menu.findViewById(R.id.btn_monthly_type3).getBackground()).getCreatedFromResId());
		click(menu, R.id.btn_monthly_type1);
		final MonthlyQueryActivity query = next(MonthlyQueryActivity.class);
		final ListView list = (ListView) query.findViewById(R.id.lv_result);
		waitUntil(() -> list.getAdapter() != null);

		Spinner spinner = (Spinner) query.findViewById(R.id.sp_year);
		// The year spinner starts on its second entry, not the first.
		assertEquals(1, spinner.getSelectedItemPosition());
		selectYear(spinner, year);
		click(query, R.id.btn_query);
		// Waiting for rows, not just an adapter, keeps the earlier list from satisfying the wait.
		waitUntil(() -> list.getAdapter() != null && rows(list) > 0);
		return query;
	}

	/**
	 * Tapping the name text in a row starts a download; it is not a row click.
	 */
	static View fileName(ListView list, int row) {
		return rowView(list, row).findViewById(R.id.dqlist_item_textView2);
	}

	@Test
	public void fileListShowsTheYearAndLoadsMore() throws Exception {
		MonthlyQueryActivity query = yearlyFiles("2025");
		final ListView list = (ListView) query.findViewById(R.id.lv_result);
		assertEquals(20, rows(list));
		assertEquals("1", row(list, 0, R.id.dqlist_item_textView1));
		assertEquals("2025年统计年报第1册", row(list, 0, R.id.dqlist_item_textView2));

		loadMoreOffline(list);
		loadMore(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> rows(list) == 22);
		assertEquals("22", row(list, 21, R.id.dqlist_item_textView1));

		click(query, R.id.btn_main);
		assertTrue(query.isFinishing());
		assertNull(MonthlyTypeActivity.Instance);
	}

	@Test
	public void downloadSavesTheFileAndOpensIt() throws Exception {
		MonthlyQueryActivity query = yearlyFiles("2025");
		fileName((ListView) query.findViewById(R.id.lv_result), 0).performClick();
		// The download finishes off the main thread, so the test waits for the viewer start to be
		// recorded.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The file is shared through the app's FileProvider authority with a read grant, so an
		// outside viewer can open a file in private storage; the type comes from the .pdf
		// extension.
		assertEquals("com.mut.edp.fileprovider", view.getData().getAuthority());
		assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/2025年统计年报第1册.pdf"));
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The saved copy is named after the list entry plus .pdf and must begin with the %PDF
		// header.
		File saved = new File(query.getFilesDir(), "2025年统计年报第1册.pdf");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "US-ASCII").startsWith("%PDF"));
	}

	@Test
	public void missingFileFailsAndNamesOutsideTheFilesDirAreRefused() throws Exception {
		MonthlyQueryActivity query = yearlyFiles("2024");
		ListView list = (ListView) query.findViewById(R.id.lv_result);
		fileName(list, 0).performClick();
		// For this year the first file fails to load: a failure toast appears and no viewer
		// starts.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加载失败："));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		MarqueeListAdapter adapter = new MarqueeListAdapter(query, query, null);
		// A name with ../ would resolve outside the files directory; Download must refuse it
		// before creating its progress dialog and write nothing one level up.
		adapter.Download("http://stats.example/Files/flash-2025.pdf", "../outside");
		assertNull(adapter._progressDialog);
		assertFalse(new File(query.getFilesDir().getParentFile(), "outside.pdf").exists());
	}

	@Test
	public void dataMenuHidesUngrantedTypes() throws Exception {
		MainActivity main = login("lisi", "abc123");
		click(main, R.id.btn_dataQuery);
		MonthlyTypeActivity menu = next(MonthlyTypeActivity.class);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_monthly_type1).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_monthly_type2).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_monthly_type3).getVisibility());
		// For this account the first type stays visible but without its light background.
		assertNotEquals(R.drawable.btn_monthly1_light_bg,
				shadowOf(menu.findViewById(R.id.btn_monthly_type1).getBackground()).getCreatedFromResId());

		click(menu, R.id.btn_monthly_type4);
		next(GuideChoiceActivity.class);
		// The guide entry stays available to this account, and the menu's back button finishes it.
		click(menu, R.id.btn_back);
		assertTrue(menu.isFinishing());
	}
}
