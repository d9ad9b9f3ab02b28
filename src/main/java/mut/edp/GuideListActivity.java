/*
 * Shows a paged list of guide entries of one type, fetched from the server as a JSON array, and
 * opens the chosen entry in GuideViewActivity. onCreate reads the type and token from the
 * launching intent and loads page 1 behind a blocking spinner. Later pages are requested by the
 * list's load-more gesture through onLoadMore, after a 2 s delay. Each page is fetched on a
 * background thread and merged into m_datalist on the UI thread. The adapter, the load-more
 * listener and mHandler are all created when the first page arrives.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mut.edp.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideListActivity extends Activity implements XListView.IXListViewListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Context m_context;
	private XListView m_lvResult;
	private int m_guideType;
	private String m_token;
	/**
	 * Current page number. It is set to 1 before the first request and stepped back on a failed
	 * load-more, so the same page is retried.
	 */
	private int m_pageIndex = 0;
	/**
	 * Running row number shared across pages: a first page of 10 rows gets Seq 1 to 10, and the
	 * next page continues at 11.
	 */
	private int m_itemIndex = 0;
	/**
	 * Backing list of the adapter. Rows are only appended, on the UI thread, so it holds every
	 * page loaded so far.
	 */
	List<Map<String, Object>> m_datalist = new ArrayList<Map<String, Object>>();
	SimpleAdapter m_adapter;
	private Handler mHandler;
	ProgressDialog m_dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_list);

		m_context = this;
		Intent intent = this.getIntent();
		m_guideType = intent.getIntExtra("type", 0);
		m_token = intent.getStringExtra("token");
		Button backBtn = (Button) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		findViewById(R.id.btn_main).setOnClickListener(this);

		TextView tv = (TextView) this.findViewById(R.id.tv_title);
		// Types 1 to 4 each pick their own title. Any other value, including the default 0 for a
		// missing extra, falls back to a shared title string.
		switch (m_guideType) {
		case 1:
			tv.setText(R.string.guide_type_1);
			break;
		case 2:
			tv.setText(R.string.guide_type_2);
			break;
		case 3:
			tv.setText(R.string.guide_type_3);
			break;
		case 4:
			tv.setText(R.string.guide_type_4);
			break;
		default:
			tv.setText(R.string.monthy_type_4);
			break;
		}

		m_lvResult = (XListView) findViewById(R.id.lv_result);
		m_lvResult.setPullLoadEnable(true);
		m_lvResult.setPullRefreshEnable(false);

		m_lvResult.setOnItemClickListener(this);

		m_pageIndex = 1;
		loadGuideData(m_pageIndex, false);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_main:
			NavigateToMain();
			break;
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// mHandler is assigned only when the first page is shown, in the same UI step that
		// registers this activity as the list listener, so it exists by the time this callback can
		// run.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_pageIndex++;
				loadGuideData(m_pageIndex, true);
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions are offset by one from m_datalist: position 1 reads entry 0.
		Map<String, Object> itemMap = m_datalist.get(position - 1);
		NavigateTo(itemMap.get("Id").toString());
	}

	void NavigateTo(String id) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GuideViewActivity.class);
		intent.putExtra("type", m_guideType);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	void NavigateToMain() {
		finish();
		if (MonthlyTypeActivity.Instance != null) {
			MonthlyTypeActivity.Instance.close();
		}
	}

	void loadGuideData(final int pageIndex, final boolean isLoadMore) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The token is URL-encoded because it travels as a query parameter; t is the guide
				// type and pi the one-based page.
				String url = Constants.ServerUri + "/QueryGuideList?t="
						+ m_guideType
						+ "&pi="
						+ pageIndex
						+ "&tk="
						+ URLEncoder.encode(m_token);
				String data = Method.doGet(url);
				if (data != null) {
					final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					try {
						JSONArray ja = new JSONArray(data);
						JSONObject jo;
						for (int i = 0; i < ja.length(); i++) {
							jo = (JSONObject) ja.opt(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							m_itemIndex++;
							map.put("Seq", m_itemIndex);
							map.put("Id", jo.getString("Id"));
							map.put("Name", jo.getString("Name"));
							rows.add(map);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only the first load shows the spinner, so only it needs to close it.
					if (!isLoadMore) {
						endBusy();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							m_datalist.addAll(rows);
							// The first load builds the adapter over m_datalist. Later loads only
							// notify it, since their rows were already appended to the same list.
							if (!isLoadMore) {
								m_adapter = new SimpleAdapter(m_context,
										m_datalist, R.layout.guide_item,
										new String[] { "Seq", "Name" },
										new int[] { R.id.guide_item_seq,
												R.id.guide_item_name });
								m_lvResult.setAdapter(m_adapter);
								m_lvResult.setXListViewListener(GuideListActivity.this);
								mHandler = new Handler();
							} else {
								m_adapter.notifyDataSetChanged();
								m_lvResult.stopRefresh();
								m_lvResult.stopLoadMore();
							}
						}
					});
				} else {
					if (!isLoadMore) {
						endBusy();
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								// Undoes the increment from onLoadMore so the next pull asks for
								// the same page again; for example, a failed page 3 leaves the
								// index at 2.
								m_pageIndex--;
								m_lvResult.stopLoadMore();
							}
						});
					}
				}
			}
		}).start();

		// The spinner is shown after the thread starts. endBusy posts its cancel to the UI thread,
		// which cannot run it until onCreate returns, so the cancel runs after the dialog is
		// shown.
		if (!isLoadMore) {
			showBusy();
		}
	}

	void showBusy() {
		try {
			m_dialog = new ProgressDialog(m_context);
			m_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dialog.setIndeterminate(true);
			m_dialog.setCancelable(false);
			m_dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called from the worker thread because the cancel is posted to the UI thread. It does
	 * nothing if no dialog was created.
	 */
	void endBusy() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (m_dialog != null) {
						m_dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
