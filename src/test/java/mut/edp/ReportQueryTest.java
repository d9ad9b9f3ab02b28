package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportQueryTest extends AppTestSupport {

	static DataQueryActivity reportQuery() throws Exception {
		click(login("zhangsan", "123456"), R.id.btn_pQuery);
		return next(DataQueryActivity.class);
	}

	static ListView search(DataQueryActivity query, String name, String year) throws Exception {
		selectYear((Spinner) query.findViewById(R.id.pq_spinner), year);
		return EnterpriseQueryTest.search(query, name, R.id.btn_pqSearch, R.id.et_pqName, R.id.pquery_list);
	}

	/** The part of a listed report name shown in textStyle_red. */
	static String redPart(ListView list, int row) {
		TextView name = (TextView) rowView(list, row).findViewById(R.id.tv_txt_up_2);
		Spanned text = (Spanned) name.getText();
		for (TextAppearanceSpan span : text.getSpans(0, text.length(), TextAppearanceSpan.class)) {
			if (span.getTextColor().getDefaultColor() == 0xFFD32F2F) {
				return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
			}
		}
		return null;
	}

	static int minWidth(GridView grid) {
		return ((TextView) grid.getAdapter().getView(0, null, grid)).getMinWidth();
	}

	@Test
	public void searchByYearListsReportsWithTheirEnterprise() throws Exception {
		DataQueryActivity query = reportQuery();
		final ListView list = search(query, "", "2025");
		assertEquals(20, rows(list));
		assertEquals("东方机械制造有限公司", row(list, 0, R.id.tv_txt_down_2));
		assertEquals("（2025年）", redPart(list, 0));
		assertEquals("(年报)", redPart(list, 3));

		loadMoreOffline(list);
		loadMore(list);
		waitUntil(() -> rows(list) == 22);

		search(query, "软件", "2026");
		assertEquals(1, rows(list));
		assertEquals("启航软件科技有限公司", row(list, 0, R.id.tv_txt_down_2));
		EnterpriseQueryTest.webPageReplies(query, list, R.id.btn_pqSearch, R.id.et_pqName);
	}

	@Test
	public void reportGridFillsShortRows() throws Exception {
		DataQueryActivity query = reportQuery();
		EnterpriseActivity report = openDetail(query, search(query, "", "2025"), 0);
		assertEquals("工业产销总值（2025年）", text(report, R.id.eInfo_name));
		ListAdapter header = ((GridView) report.findViewById(R.id.pInfo_gridView2)).getAdapter();
		ListAdapter cells = ((GridView) report.findViewById(R.id.pInfo_gridView1)).getAdapter();
		assertEquals(4, header.getCount());
		assertEquals("增长%", header.getItem(3));
		assertEquals(8, cells.getCount());
		assertEquals("1050", cells.getItem(6));
		assertEquals("-----", cells.getItem(7));

		click(report, R.id.btn_pInfo_main);
		assertTrue(report.isFinishing() && query.isFinishing());
	}

	@Test
	public void manyLongColumnsGetTheWideCells() throws Exception {
		DataQueryActivity query = reportQuery();
		ListView list = search(query, "", "2025");
		EnterpriseActivity narrow = openDetail(query, list, 0);
		EnterpriseActivity wide = openDetail(query, list, 1);
		assertEquals(5, ((GridView) wide.findViewById(R.id.pInfo_gridView2)).getAdapter().getCount());
		for (int id : new int[] { R.id.pInfo_gridView1, R.id.pInfo_gridView2 }) {
			int narrowWidth = minWidth((GridView) narrow.findViewById(id));
			assertTrue(narrowWidth + " < " + minWidth((GridView) wide.findViewById(id)),
					narrowWidth < minWidth((GridView) wide.findViewById(id)));
		}
		click(wide, R.id.btn_pInfo_back);
		assertTrue(wide.isFinishing());
	}
}
