/*
 * Robolectric tests of the enterprise query screens: each logs in, opens a DataQueryActivity from
 * a main-screen button and drives it as a user would. search, chooseCategories and webPageReplies
 * are shared steps. The http proxy port, moved by proxyTo to cut the network or to point at a
 * login-portal server, is process-wide state that AppTestSupport resets after each test.
 */
package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseQueryTest extends AppTestSupport {

	static DataQueryActivity enterpriseQuery(int button) throws Exception {
		click(login("zhangsan", "123456"), button);
		return next(DataQueryActivity.class);
	}

	/** Searches by name (with the categories checked in the popup) and waits for the new list. */
	static ListView search(DataQueryActivity query, String name, int searchButton, int nameField, int listId) throws Exception {
		final ListView list = (ListView) query.findViewById(listId);
		// The screen must install a new adapter object for each search; refilling the old one in
		// place would leave this wait to time out.
		final Object before = list.getAdapter();
		((EditText) query.findViewById(nameField)).setText(name);
		click(query, searchButton);
		waitUntil(() -> list.getAdapter() != before);
		return list;
	}

	/** Opens the category popup and checks the given items of the given heads, then closes it by a touch. */
	static void chooseCategories(final DataQueryActivity query, int typeButton, int[][] headAndItems) throws Exception {
		click(query, typeButton);
		waitUntil(() -> query.popupCategoryWindow != null && query.popupCategoryWindow.isShowing());
		ListView heads = query._categoryHeadListView;
		ListView items = query._categoryItemListView;
		// Each choice is {head, item, item...}: {0, 1, 3} taps head 0, then its items 1 and 3.
		assertEquals(2, heads.getCount());
		for (int[] choice : headAndItems) {
			heads.performItemClick(heads.getChildAt(choice[0]), choice[0], choice[0]);
			// Idling after the head tap lets the item list show that head's items before they are
			// tapped.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 1; i < choice.length; i++) {
				items.performItemClick(items.getChildAt(choice[i]), choice[i], choice[i]);
			}
		}
		View popup = query._popupCategoryView;
		// A touch-down at (-1, -1), outside the popup's content, is what closes it.
		shadowOf(popup).getOnTouchListener().onTouch(popup, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
		assertFalse(query.popupCategoryWindow != null && query.popupCategoryWindow.isShowing());
	}

	@Test
	public void searchListsEnterprisesAndLoadsMore() throws Exception {
		DataQueryActivity query = enterpriseQuery(R.id.btn_eQuery);
		final ListView list = search(query, "", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list);
		assertEquals(20, rows(list));
		assertEquals("1", row(list, 0, R.id.tv_seq));
		assertEquals("东方机械制造有限公司", row(list, 0, R.id.tv_txt_up));
		assertEquals("人民大街3号", row(list, 0, R.id.tv_txt_down));

		// A load-more that fails offline must leave the footer usable: the next tap with the
		// network back adds three rows, and numbering continues to 23.
		loadMoreOffline(list);
		loadMore(list);
		waitUntil(() -> rows(list) == 23);
		assertEquals("23", row(list, 22, R.id.tv_seq));

		search(query, "建筑", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list);
		// A name search replaces the list instead of appending to it.
		assertEquals(2, rows(list));
		assertEquals("华北建筑工程有限公司", row(list, 0, R.id.tv_txt_up));
		webPageReplies(query, list, R.id.btn_eqSearch, R.id.et_eqName);
	}

	/** With a web page as every reply, a tapped row opens nothing and a new search lists nothing; no thread crashes. */
	static void webPageReplies(DataQueryActivity query, ListView list, int searchButton, int nameField) throws Exception {
		proxyTo(portal());
		// The hit count rising proves the row tap reached the network even though nothing opens.
		int hits = portalHits.get();
		clickRow(list, 0);
		waitUntil(() -> portalHits.get() > hits);
		search(query, "", searchButton, nameField, list.getId());
		// A web page instead of data must give an empty list, start no screen and log no
		// CrashHandler line, so no thread died from the unexpected reply.
		assertEquals(0, rows(list));
		assertNull(shadowOf(query).getNextStartedActivity());
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("EDP")) {
			assertFalse(log.msg, log.msg.startsWith("crash in"));
		}
	}

	@Test
	public void checkedCategoriesFilterTheNextSearchOnly() throws Exception {
		DataQueryActivity query = enterpriseQuery(R.id.btn_eQuery);
		// The first tap of the category button fails with the network down; waiting for its dialog
		// to close and then tapping again checks that a failed fetch can be retried.
		proxyTo(1);
		click(query, R.id.btn_eqType);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		proxyTo(serverPort);
		// 行业: 建筑业 or 信息技术服务业; 规模: 规模以上
		chooseCategories(query, R.id.btn_eqType, new int[][] { { 0, 1, 3 }, { 1, 0 } });
		ListView list = search(query, "", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list);
		assertEquals(8, rows(list));
		assertEquals("华北建筑工程有限公司", row(list, 0, R.id.tv_txt_up));
		assertEquals("启航软件科技有限公司", row(list, 1, R.id.tv_txt_up));

		// The same search without reopening the popup lists all 20 again, so checked categories
		// apply to one search only.
		search(query, "", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list);
		assertEquals(20, rows(list));
	}

	@Test
	public void detailShowsTheEnterprise() throws Exception {
		DataQueryActivity query = enterpriseQuery(R.id.btn_eQuery);
		EnterpriseActivity detail = openDetail(query, search(query, "", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list), 0);
		assertEquals("东方机械制造有限公司", text(detail, R.id.eInfo_name));
		assertEquals("9100010000MA001", text(detail, R.id.tv_eInfo_presonCode));
		assertEquals("金属结构制造", text(detail, R.id.tv_eInfo_trade));
		// Yes-or-no fields show 否 or 是 rather than raw values, and the first query's extra block
		// stays hidden.
		assertEquals("否", text(detail, R.id.tv_eInfo_bolvalue_1));
		assertEquals("是", text(detail, R.id.tv_eInfo_bolvalue_2));
		assertEquals(View.GONE, detail.findViewById(R.id.flag_eInfo_other_Info).getVisibility());
		click(detail, R.id.btn_ei_back);
		assertTrue(detail.isFinishing());
		assertFalse(query.isFinishing());
	}

	@Test
	public void secondQueryAddsThreeYearsOfIncomeAndRevenue() throws Exception {
		DataQueryActivity query = enterpriseQuery(R.id.btn_eQuery_s);
		EnterpriseActivity detail = openDetail(query, search(query, "", R.id.btn_eqSearch, R.id.et_eqName, R.id.equery_list), 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.flag_eInfo_other_Info).getVisibility());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The income labels count back from the previous year: in year Y, tv_ei_15 reads Y-1 and
		// tv_ei_25 reads Y-3.
		assertEquals((year - 1) + "年:", text(detail, R.id.tv_ei_15));
		assertEquals((year - 3) + "年:", text(detail, R.id.tv_ei_25));
		// in 万元: zhangsan's authority has 31
		assertEquals("201.23", text(detail, R.id.tv_ei_16));
		assertEquals("251.23", text(detail, R.id.tv_ei_20));
		assertEquals("16.32", text(detail, R.id.tv_ei_22));
		click(detail, R.id.btn_ei_main);
		assertTrue(detail.isFinishing() && query.isFinishing());
	}
}
