/*
 * Robolectric tests of the guide path: main screen, data menu, guide choice, a paged guide list
 * and the guide page in a WebView. They check paging through a failed load, the address the page
 * loads, that a download inside the page is handed to another app as a view intent, and that every
 * main button closes the data menu too.
 */
package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTestSupport {

	static MonthlyTypeActivity dataMenu(MainActivity main) {
		click(main, R.id.btn_dataQuery);
		return next(MonthlyTypeActivity.class);
	}

	static GuideListActivity guideList(MonthlyTypeActivity menu) throws Exception {
		click(menu, R.id.btn_monthly_type4);
		GuideChoiceActivity choice = next(GuideChoiceActivity.class);
		click(choice, R.id.btn_guide_type1);
		GuideListActivity guides = next(GuideListActivity.class);
		final ListView list = (ListView) guides.findViewById(R.id.lv_result);
		// The list gets its adapter only after the first page arrives asynchronously.
		waitUntil(() -> list.getAdapter() != null);
		return guides;
	}

	static GuideViewActivity openGuide(GuideListActivity guides, int row) {
		clickRow((ListView) guides.findViewById(R.id.lv_result), row);
		return next(GuideViewActivity.class);
	}

	@Test
	public void guideListOpensTheGuidePage() throws Exception {
		GuideListActivity guides = guideList(dataMenu(login("zhangsan", "123456")));
		assertEquals("统计制度", text(guides, R.id.tv_title));
		final ListView list = (ListView) guides.findViewById(R.id.lv_result);
		assertEquals(20, rows(list));
		assertEquals("统计调查制度（第1部分）", row(list, 0, R.id.guide_item_name));

		loadMoreOffline(list);
		loadMore(list);
		// Advancing the main looper's clock by two seconds lets any delayed main-thread work run
		// before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> rows(list) == 22);
		assertEquals("22", row(list, 21, R.id.guide_item_seq));

		GuideViewActivity page = openGuide(guides, 21);
		WebView web = (WebView) page.findViewById(R.id.wv_content);
		assertEquals("http://stats.example/AppGuideView.aspx?t=1&k=122", shadowOf(web).getLastLoadedUrl());

		// The page's download listener gets the file address and must start ACTION_VIEW with that
		// same address as data.
		shadowOf(web).getDownloadListener().onDownloadStart("http://stats.example/Files/guide-1-22.pdf", "", "", "application/pdf", 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://stats.example/Files/guide-1-22.pdf", view.getDataString());

		click(page, R.id.btn_back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void mainButtonsCloseTheScreenAndTheDataMenu() throws Exception {
		MainActivity main = login("zhangsan", "123456");
		MonthlyTypeActivity menu = dataMenu(main);
		GuideListActivity guides = guideList(menu);
		GuideViewActivity page = openGuide(guides, 0);
		click(page, R.id.btn_main);
		assertTrue(page.isFinishing() && menu.isFinishing());
		// Closing through the main button also clears the menu's static Instance field.
		assertNull(MonthlyTypeActivity.Instance);

		// A fresh menu is needed each time because the last one finished; the list and choice
		// screens' main buttons must close it as well.
		menu = dataMenu(main);
		click(guides, R.id.btn_main);
		assertTrue(guides.isFinishing() && menu.isFinishing());

		menu = dataMenu(main);
		click(menu, R.id.btn_monthly_type4);
		GuideChoiceActivity choice = next(GuideChoiceActivity.class);
		click(choice, R.id.btn_main);
		assertTrue(choice.isFinishing() && menu.isFinishing());
	}
}
