/*
 * Shows one of two search screens, picked by the "list" intent extra: an enterprise search, or a
 * report search that adds a year spinner. The search button builds the keyword, year, category
 * filter, page index and token into a POST on a background thread. It parses the JSON array reply
 * into Common rows and replaces commonList, and XListView's load-more appends the next page to it.
 * Tapping a row fetches that item's detail JSON, parses it into an Enterprise or Report and opens
 * EnterpriseActivity. The category button shows a two-list popup whose check flags live in
 * _categoryDataList, and getCategorySelected turns those flags into the query's "c" value.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mut.edp.view.XListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements IXListViewListener so the XListView can call onLoadMore when the user pulls up at the
 * end of the list.
 */
public class DataQueryActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Set in onCreate, so it holds the most recently created instance of this activity.
	 */
	static DataQueryActivity instance;
	Context m_context;
	/**
	 * Shared by every request; each click or load-more rebuilds it before its thread reads it.
	 */
	String url = null;
	Button _btnCategory = null;
	Button _btnQuery = null;
	LayoutInflater m_Inflater;
	SimpleAdapter _categoryHeadAdapter = null;
	/**
	 * Sent as "tk" with every request, URL-encoded when it is placed directly in a GET URL.
	 */
	String Token = null;
	/**
	 * Chooses the screen in onCreate and the branch taken in onLoadMore; only the exact value
	 * "eqList" means enterprises.
	 */
	String ListType = null;
	/**
	 * Filled from the spinner and sent as "y" in report queries; it keeps its default 0 until a
	 * selection event arrives.
	 */
	int year;
	/**
	 * Replaced on every new search; onLoadMore calls notifyDataSetChanged on it after appending
	 * rows.
	 */
	eqAdapter adapter;
	XListView eqlist, pqlist;
	/**
	 * Each entry is a map with "Id", "Name", "isEnabled" and "ItemList", where ItemList is a list
	 * of maps holding "Name", "Value" and an "isChecked" flag.
	 */
	public List<Map<String, Object>> _categoryDataList = new ArrayList<Map<String, Object>>();
	int _categoryDataSize = 0;

	/**
	 * Index of the category head whose items are shown in the popup; it starts at 0.
	 */
	int _selectedPosition;
	Animation _categoryItemEnterAnimation;
	/**
	 * Built by getCategorySelected in the form "id:v1|v2;id2:v3;", and empty when no item is
	 * checked.
	 */
	String _categoryQueryString;
	View _popupCategoryView = null;
	PopupWindow popupCategoryWindow;
	ListView _categoryHeadListView = null;
	ListView _categoryItemListView = null;
	/**
	 * Backing data for eqAdapter; a search replaces the list and load-more appends to it.
	 */
	List<Common> commonList = new ArrayList<Common>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		Token = intent.getStringExtra("Token");
		// Defaults to 0; forwarded as "w" in the enterprise detail URL and as an extra to
		// EnterpriseActivity.
		int IsShowTenThousand = getIntent().getIntExtra("IsShowTenThousand", 0);
		ListType = getIntent().getStringExtra("list");
		// Defaults to 1; sent as "t" in the detail URL and decides in geteqInfo whether Income and
		// Revenue are parsed.
		int lrtype = getIntent().getIntExtra("flag", 1);
		m_context = this;
		m_Inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		instance = this;
		// Any other value, including a missing extra, opens the report screen.
		if ("eqList".equals(ListType))
			createEnterpriseQueryView(lrtype, IsShowTenThousand);
		else
			createReportQueryView();
	}

	public void createReportQueryView() {
		setContentView(R.layout.report_query);

		Button mBack = (Button) findViewById(R.id.btn_pq_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_btnCategory = (Button) this.findViewById(R.id.btn_pqType);
		_btnCategory.setOnClickListener(_categoryButtonClickListener);

		// Each year from Constants becomes a spinner label with "年" appended.
		int[] dataList = Constants.getYearList();
		List<Map<String, Object>> categoryData = new ArrayList<Map<String, Object>>();
		for (int index = 0; index < dataList.length; index++) {
			Map<String, Object> vData = new HashMap<String, Object>();
			vData.put("txt", dataList[index] + "年");
			categoryData.add(vData);
		}
		SimpleAdapter adapter = new SimpleAdapter(m_context, categoryData,
				R.layout.spinner_item, new String[] { "txt" },
				new int[] { R.id.sp_item });
		Spinner pqSpinner = (Spinner) findViewById(R.id.pq_spinner);
		pqSpinner.setAdapter(adapter);
		pqSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						HashMap<String, Object> selectedData = (HashMap<String, Object>) parent
								.getSelectedItem();
						final String txt = selectedData.get("txt").toString();
						// Drops the one-character suffix added above, so the label "2015年" gives
						// year 2015.
						year = Integer.parseInt(txt.substring(0, txt.length() - 1));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		pqlist = (XListView) findViewById(R.id.pquery_list);
		// Only load-more is enabled, which is why onRefresh has no body.
		pqlist.setPullLoadEnable(true);
		pqlist.setPullRefreshEnable(false);

		pqlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats position 0 as a non-data row, so position - 1 indexes
				// commonList; id is the row's Common.Id returned by eqAdapter.getItemId.
				final String pName = commonList.get(position - 1).Name;
				url = Constants.ServerUri + "/QueryReport?k=" + id + "&tk="
						+ URLEncoder.encode(Token);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = Method.doGet(url);
						// This branch ignores both a null reply and an empty one.
						if (result != null && !"".equals(result)) {// 若是从服务器返回了信息
							// Parsed off the UI thread; a null Report, caused by malformed JSON or
							// a missing key, means no detail screen opens.
							final Report pq = getpqInfo(result);
							runOnUiThread(new Runnable() { // 开启UI线程更新界面
								public void run() {
									if (pq != null)
										setpqInfo(pq, pName);
								}
							});
						}
					}
				}).start();
			}
		});

		_btnQuery = (Button) findViewById(R.id.btn_pqSearch);
		_btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Resetting then incrementing always makes a new search request page 1.
						pqPi = 0;// 每次重新开始请求第一页
						pqPi++;// 每次加1，达到下拉更新的效果
						// Converts the popup's check flags into _categoryQueryString before the
						// request is built.
						getCategorySelected();
						url = Constants.ServerUri + "/QueryReportList?";
						EditText mEditText = (EditText) DataQueryActivity.this
								.findViewById(R.id.et_pqName);
						String name = mEditText.getText().toString();
						List<NameValuePair> data = new ArrayList<NameValuePair>();
						data.add(new BasicNameValuePair("k", name));
						data.add(new BasicNameValuePair("y", String.valueOf(year)));
						data.add(new BasicNameValuePair("c", _categoryQueryString));
						data.add(new BasicNameValuePair("pi", String
								.valueOf(pqPi)));
						data.add(new BasicNameValuePair("tk", Token));
						String result = Method.doPost(url, data);
						if (result != null) {// 若是从服务器返回了信息
							// Resets the running sequence so that the rows of a new result are
							// numbered from 1.
							_queryResultIndex = 0;
							final List<Common> list = getpqList(result);
							runOnUiThread(new Runnable() { // 开启UI线程更新界面
								public void run() {
									commonList = list;
									DataQueryActivity.this.adapter = new eqAdapter(true);
									pqlist.setAdapter(DataQueryActivity.this.adapter);
									pqlist.setXListViewListener(DataQueryActivity.this);
									// Clears the checks after the search, but _categoryQueryString
									// keeps the filter just sent, so load-more pages use the same
									// filter.
									cleanCategoryItemSelected();
								}
							});
						}
					}
				}).start();
			}
		});

	}

	/**
	 * One adapter serves both lists; _isPq picks the report layout with a ViewHolder, or the
	 * enterprise layout with sequence numbers.
	 */
	public class eqAdapter extends BaseAdapter {

		public final class ViewHolder {
			public TextView tvSeq, tvName, tvAddress;
		}

		boolean _isPq = false;

		public eqAdapter(boolean isPq) {
			_isPq = isPq;
		}

		@Override
		public int getCount() {
			return commonList.size();
		}

		@Override
		public Object getItem(int position) {

			return commonList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the server Id, which the row click handlers put into the detail URL as "k".
			return commonList.get(position).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			// Report rows cache their TextViews in a ViewHolder tag, while enterprise rows look
			// their views up on every call.
			if (_isPq) {
				if (convertView == null) {

					view = getLayoutInflater().inflate(R.layout.pqlist_item,
							null, false);
					holder = new ViewHolder();
					holder.tvName = (TextView) view
							.findViewById(R.id.tv_txt_up_2);
					holder.tvAddress = (TextView) view
							.findViewById(R.id.tv_txt_down_2);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}

				holder.tvAddress.setText(commonList.get(position).Address);
				String name = commonList.get(position).Name;
				// lastIndexOf returns -1 when the bracket is absent, so Math.max picks whichever
				// bracket occurs last.
				int index1 = name.lastIndexOf("（");
				int index2 = name.lastIndexOf("(");
				// the name is split at its last full-width or ASCII bracket
				int index = Math.max(index1, index2);
				// A bracket at index 0, or no bracket, leaves plain text; for "Sales(Q1)" the
				// index is 5, so "Sales" gets the default style and "(Q1)" the red style.
				if (index > 0) {
					SpannableString spanString = new SpannableString(name);
					TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(
							m_context, R.style.textStyle_default);
					spanString.setSpan(textAppearanceSpan, 0, index,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textAppearanceSpan = new TextAppearanceSpan(m_context,
							R.style.textStyle_red);
					spanString.setSpan(textAppearanceSpan, index,
							name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.tvName.setText(spanString, TextView.BufferType.SPANNABLE);
				} else {
					holder.tvName.setText(name);
				}
			} else {
				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.eqlist_item,
							null, false);
				} else {
					view = convertView;
				}
				TextView mSeq = (TextView) view.findViewById(R.id.tv_seq);
				TextView mName1 = (TextView) view.findViewById(R.id.tv_txt_up);
				TextView mName2 = (TextView) view
						.findViewById(R.id.tv_txt_down);

				// seq is the running number assigned during parsing, not the position within the
				// current page.
				mSeq.setText(String.valueOf(commonList.get(position).seq));
				mName1.setText(commonList.get(position).Name);
				mName2.setText(commonList.get(position).Address);

			}
			return view;
		}

	}

	/**
	 * Turns a JSON array of report summaries into Common rows, placing the "Enterprise" field in
	 * Address. _queryResultIndex is incremented for each element, so numbering continues across
	 * pages: a first page of 10 gives seq 1–10, and the next page starts at 11. On a JSON error it
	 * returns an empty list, though any rows already counted still advance the index.
	 */
	public List<Common> getpqList(String json) {
		try {
			List<Common> pqList = new ArrayList<Common>();
			JSONArray pqArray = new JSONArray(json);
			for (int i = 0; i < pqArray.length(); i++) {
				_queryResultIndex++;
				JSONObject jObject = (JSONObject) pqArray.opt(i);
				Common common = new Common();
				common.seq = _queryResultIndex;
				common.Id = jObject.getInt("Id");
				common.Name = jObject.getString("Name");
				common.Address = jObject.getString("Enterprise");
				pqList.add(common);
			}
			return pqList;

		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<Common>();
		}
	}

	/**
	 * Opens EnterpriseActivity in report-detail mode by setting "detail" to "pqDetail", passing
	 * the parsed Report and the clicked row's name.
	 */
	public void setpqInfo(Report pq, String name) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EnterpriseActivity.class);
		intent.putExtra("Report", pq);
		intent.putExtra("detail", "pqDetail");
		intent.putExtra("pName", name);
		startActivity(intent);
	}

	/**
	 * Builds a Report from "ColumnDefineList" (header strings) and "RowList" (objects each holding
	 * a "RowData" string array); any missing key makes it return null.
	 */
	public Report getpqInfo(String json) {
		try {
			JSONTokener jParser = new JSONTokener(json);
			JSONObject pqJson = new JSONObject(jParser);
			Report report = new Report();
			JSONArray pqCol = pqJson.getJSONArray("ColumnDefineList");
			for (int i = 0; i < pqCol.length(); i++) {
				report.ColumnDefineList.add(pqCol.optString(i));
			}
			JSONArray pqRows = pqJson.getJSONArray("RowList");
			for (int i = 0; i < pqRows.length(); i++) {
				JSONObject pqRow = (JSONObject) pqRows.opt(i);
				JSONArray pqData = pqRow.getJSONArray("RowData");
				RowData data = new RowData();
				for (int j = 0; j < pqData.length(); j++) {
					data.RowData.add(pqData.optString(j));
				}
				report.RowList.add(data);
			}
			return report;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds the category tree. Clearing first makes a reload replace old entries rather than
	 * add to them. Every item starts unchecked and every head disabled, and _categoryDataSize is
	 * updated only when the whole array parses.
	 */
	public void loadCategoryData(String json) {
		_categoryDataList.clear();
		HashMap<String, Object> item;
		try {
			JSONArray categoryList = new JSONArray(json);
			for (int i = 0; i < categoryList.length(); i++) {
				JSONObject categoryJobj = (JSONObject) categoryList.opt(i);
				int categoryId = categoryJobj.getInt("Id");
				String categoryName = categoryJobj.getString("Name");
				String categoryItemString = categoryJobj
						.getString("ItemList");
				// ItemList is read as text and then parsed again as its own JSON array.
				JSONArray categoryItemArray = new JSONArray(categoryItemString);
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (int k = 0; k < categoryItemArray.length(); k++) {
					JSONObject categoryItemJobj = (JSONObject) categoryItemArray
							.opt(k);
					String itemName = categoryItemJobj.getString("Name");
					String itemValue = categoryItemJobj.getString("Value");
					item = new HashMap<String, Object>();
					item.put("Name", itemName);
					item.put("Value", itemValue);
					item.put("isChecked", false);
					items.add(item);
				}

				item = new HashMap<String, Object>();
				item.put("Id", categoryId);
				item.put("Name", categoryName);
				item.put("ItemList", items);
				item.put("isEnabled", false);
				_categoryDataList.add(item);
			}
			_categoryDataSize = _categoryDataList.size();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parameters are final because the click handlers and threads below capture them.
	 */
	private void createEnterpriseQueryView(final int lrtype,
			final int IsShowTenThousand) {
		setContentView(R.layout.enterprise_query);

		Button eqBack = (Button) findViewById(R.id.btn_eq_back);
		eqBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_btnCategory = (Button) this.findViewById(R.id.btn_eqType);
		_btnCategory.setOnClickListener(_categoryButtonClickListener);

		eqlist = (XListView) findViewById(R.id.equery_list);
		eqlist.setPullLoadEnable(true);
		eqlist.setPullRefreshEnable(false);

		eqlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail URL combines the row id, the lrtype flag, the IsShowTenThousand flag
				// and the encoded token.
				url = Constants.ServerUri + "/QueryEnterprise?k=" + id + "&t="
						+ lrtype + "&w=" + IsShowTenThousand + "&tk="
						+ URLEncoder.encode(Token);
				final String eName = commonList.get(position - 1).Name;
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = Method.doGet(url);
						// Unlike the report branch, only a null reply is skipped here; geteqInfo
						// returns null on bad JSON, and then nothing opens.
						if (result != null) {// 若是从服务器返回了信息
							final Enterprise enterprise = geteqInfo(result,
									lrtype);
							runOnUiThread(new Runnable() { // 开启UI线程更新界面
								public void run() {
									if (enterprise != null)
										seteqInfo(lrtype, enterprise, eName,
												IsShowTenThousand);
								}
							});
						}
					}
				}).start();

			}
		});

		_btnQuery = (Button) findViewById(R.id.btn_eqSearch);
		_btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// As in the report search, every new search starts at page 1.
						eqPi = 0;// 每次重新开始请求第一页
						eqPi++;// 每次加1，达到下拉更新的效果
						url = Constants.ServerUri + "/QueryEnterpriseList?";
						getCategorySelected();
						EditText mEditText = (EditText) DataQueryActivity.this
								.findViewById(R.id.et_eqName);
						String name = mEditText.getText().toString();
						List<NameValuePair> data = new ArrayList<NameValuePair>();
						data.add(new BasicNameValuePair("k", name));
						data.add(new BasicNameValuePair("c", _categoryQueryString));
						data.add(new BasicNameValuePair("pi", String
								.valueOf(eqPi)));
						data.add(new BasicNameValuePair("tk", Token));
						String result = Method.doPost(url, data);
						if (result != null) {// 若是从服务器返回了信息
							// Restarts the sequence numbering for the new result set.
							_queryResultIndex = 0;
							final List<Common> list = geteqList(result);
							runOnUiThread(new Runnable() { // 开启UI线程更新界面
								public void run() {
									commonList = list;
									adapter = new eqAdapter(false);
									eqlist.setAdapter(adapter);
									eqlist.setXListViewListener(DataQueryActivity.this);
									cleanCategoryItemSelected();
								}
							});
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Opens EnterpriseActivity in enterprise-detail mode, passing along the flags that shaped the
	 * request so the detail screen matches it.
	 */
	public void seteqInfo(int lrtype, Enterprise enterprise, String eName,
			int IsShowTenThousand) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EnterpriseActivity.class);
		intent.putExtra("flag", lrtype);
		intent.putExtra("Enterprise", enterprise);
		intent.putExtra("eName", eName);
		intent.putExtra("IsShowTenThousand", IsShowTenThousand);
		intent.putExtra("detail", "eqDetail");
		startActivity(intent);
	}

	/**
	 * For each head, it joins the Values of checked items with "|", removes the leading bar and
	 * appends "Id:values;". With head 2 having "A" and "B" checked and head 5 having none, the
	 * result is "2:A|B;". Heads with no checked item add nothing.
	 */
	void getCategorySelected() {
		final StringBuilder queryVal = new StringBuilder();
		for (int i = 0; i < _categoryDataList.size(); i++) {
			StringBuilder _key = new StringBuilder();
			List<Map<String, Object>> _itemList = (List<Map<String, Object>>) _categoryDataList
					.get(i).get("ItemList");
			for (int j = 0; j < _itemList.size(); j++) {
				if ((boolean) _itemList.get(j).get("isChecked")) {
					_key.append("|");
					_key.append(_itemList.get(j).get("Value").toString());
				}
			}
			// Non-empty here means at least one item was appended, so the first character is
			// always the leading "|" that gets removed.
			if (!"".equals(_key.toString())) {
				_key.delete(0, 1);
				queryVal.append(_categoryDataList.get(i).get("Id").toString()
						+ ":" + _key + ";");
			}
		}
		_categoryQueryString = queryVal.toString();
	}

	/**
	 * eqPi and pqPi hold the last page requested for each screen; _queryResultIndex is the
	 * sequence counter shared by both parsers.
	 */
	int eqPi = 0, pqPi = 0, _queryResultIndex = 0;

	/**
	 * Same as getpqList, except Address comes from the JSON "Address" field.
	 */
	public List<Common> geteqList(String json) {
		try {
			List<Common> eqList = new ArrayList<Common>();
			JSONArray eqArray = new JSONArray(json);
			for (int i = 0; i < eqArray.length(); i++) {
				_queryResultIndex++;
				JSONObject eqJson = (JSONObject) eqArray.opt(i);
				Common common = new Common();
				common.seq = _queryResultIndex;
				common.Id = eqJson.getInt("Id");
				common.Name = eqJson.getString("Name");
				common.Address = eqJson.getString("Address");
				eqList.add(common);
			}
			return eqList;

		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<Common>();
		}
	}

	/**
	 * Reads the fixed enterprise fields with strict getters, so any missing key returns null.
	 * Income and Revenue are required only when ltype is not 1; for lrtype 1 they stay unset.
	 */
	public Enterprise geteqInfo(String json, int ltype) {
		try {
			JSONTokener jParser = new JSONTokener(json);
			JSONObject eJson = new JSONObject(jParser);
			Enterprise e = new Enterprise();
			e.LegalCode = eJson.getString("LegalCode");
			e.Address = eJson.getString("Address");
			e.TradeCode = eJson.getString("TradeCode");
			e.TradeName = eJson.getString("TradeName");
			e.EnterpriceMan = eJson.getString("EnterpriceMan");
			e.Register = eJson.getString("Register");
			e.RegTime = eJson.getString("RegTime");
			e.Industry = eJson.getString("Industry");
			e.HighNew = eJson.getBoolean("HighNew");
			e.StockCode = eJson.getString("StockCode");
			e.Hang = eJson.getBoolean("Hang");
			e.Code = eJson.getString("Code");
			e.Chamois = eJson.getBoolean("Chamois");
			e.Student = eJson.getBoolean("Student");
			e.E5050 = eJson.getBoolean("E5050");
			e.Market = eJson.getBoolean("Market");
			if (ltype != 1) {
				e.Income = Method.getStringArray(eJson
						.getJSONArray("Income"));
				e.Revenue = Method.getStringArray(eJson
						.getJSONArray("Revenue"));
			}
			return e;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Public wrapper around finish().
	 */
	public void getFinish() {
		finish();
	}

	/**
	 * Left empty because pull-to-refresh is disabled on both lists.
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * Fetches the next page with the same keyword and the stored category string, then appends it.
	 * If the reply is null, the page counter is stepped back, so a retry asks for the same page:
	 * after a search pi is 1, a failed load-more goes to 2 and then back to 1. Both outcomes call
	 * stopLoadMore so the list footer resets.
	 */
	@Override
	public void onLoadMore() { // 执行加载更多的方法

		if ("eqList".equals(ListType)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					eqPi++;// 每次加1，达到下拉更新的效果
					url = Constants.ServerUri + "/QueryEnterpriseList?";
					EditText mEditText = (EditText) DataQueryActivity.this
							.findViewById(R.id.et_eqName);
					String name = mEditText.getText().toString();
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("k", name));
					// Not recomputed here, because the checks were cleared after the search; this
					// keeps the filter from that search.
					data.add(new BasicNameValuePair("c", _categoryQueryString));
					data.add(new BasicNameValuePair("pi", String.valueOf(eqPi)));
					data.add(new BasicNameValuePair("tk", Token));
					String result = Method.doPost(url, data);
					if (result != null) {// 若是从服务器返回了信息
						final List<Common> list = geteqList(result);
						runOnUiThread(new Runnable() { // 开启UI线程更新界面
							public void run() {
								// _queryResultIndex is not reset, so new rows continue the
								// sequence from the previous page.
								commonList.addAll(list);
								adapter.notifyDataSetChanged();
								eqlist.stopRefresh();
								eqlist.stopLoadMore();
							}
						});
					} else {
						eqPi--;
						runOnUiThread(new Runnable() {
							public void run() {
								eqlist.stopLoadMore();
							}
						});
					}
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The report branch mirrors the enterprise branch, adding the year as "y".
					pqPi++;// 每次加1，达到下拉更新的效果
					url = Constants.ServerUri + "/QueryReportList?";
					EditText mEditText = (EditText) DataQueryActivity.this
							.findViewById(R.id.et_pqName);
					String name = mEditText.getText().toString();
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("k", name));
					data.add(new BasicNameValuePair("y", String.valueOf(year)));
					data.add(new BasicNameValuePair("c", _categoryQueryString));
					data.add(new BasicNameValuePair("pi", String.valueOf(pqPi)));
					data.add(new BasicNameValuePair("tk", Token));
					String result = Method.doPost(url, data);
					if (result != null) {// 若是从服务器返回了信息
						final List<Common> list = getpqList(result);
						runOnUiThread(new Runnable() { // 开启UI线程更新界面
							public void run() {
								commonList.addAll(list);
								adapter.notifyDataSetChanged();
								pqlist.stopRefresh();
								pqlist.stopLoadMore();
							}
						});
					} else {
						// Rolls back the increment so the failed page is requested again next
						// time.
						pqPi--;
						runOnUiThread(new Runnable() {
							public void run() {
								pqlist.stopLoadMore();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * When another head is tapped, it first recomputes the old head's isEnabled from its checks.
	 * It then updates that head's row view, which getChildAt indexes from the first visible row:
	 * with _selectedPosition 5 and first visible 3, it uses child 2. A row scrolled out of view
	 * returns null and is skipped.
	 */
	private AdapterView.OnItemClickListener _categoryHeadItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			if (_selectedPosition != position) {
				calculateCategoryHeadSelected();

				int preSelectedPosition = _selectedPosition
						- _categoryHeadListView.getFirstVisiblePosition();

				if (preSelectedPosition >= 0
						&& preSelectedPosition < _categoryHeadListView
								.getCount()) {
					View preSelectedView = _categoryHeadListView
							.getChildAt(preSelectedPosition);

					if (preSelectedView != null)
						preSelectedView.setEnabled((boolean) _categoryDataList
								.get(_selectedPosition).get("isEnabled"));
				}
			}

			// The tapped head is always shown enabled, and its items replace the item list behind
			// the enter animation.
			_selectedPosition = position;
			view.setEnabled(true);
			_categoryHeadListView.setSelection(position);
			_categoryItemListView.startAnimation(_categoryItemEnterAnimation);
			List<Map<String, Object>> itemList = (List<Map<String, Object>>) _categoryDataList
					.get(position).get("ItemList");
			if (itemList != null) {
				loadCategoryItemList(itemList);
			}
		}
	};

	/**
	 * Builds a fresh adapter over the given item maps. getView marks rows whose isChecked is true
	 * as checked, and the click handler writes the ListView's check state back into the same maps.
	 * Because of this, checks survive switching heads and reopening the popup.
	 */
	public void loadCategoryItemList(final List<Map<String, Object>> item) {
		SimpleAdapter adapter = new SimpleAdapter(m_context, item,// 数据来源
				R.layout.populeft_list_item,// ListItem的XML布局实现
				new String[] { "Name" },// item数据的key
				new int[] { R.id.tv_type }// item Title显示控件的id
		) {
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean isChecked = (boolean) item.get(position).get(
						"isChecked");
				if (isChecked)
					_categoryItemListView.setItemChecked(position, isChecked);
				return super.getView(position, convertView, parent);
			}
		};

		_categoryItemListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_categoryItemListView.setAdapter(adapter);
		_categoryItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// In multiple-choice mode the ListView toggles the CheckedTextView before this
				// listener runs, so its current state is the new one.
				if (((CheckedTextView) view).isChecked()) {
					item.get(position).put("isChecked", true);
				} else {
					item.get(position).put("isChecked", false);
				}
			}
		});
	}

	/**
	 * Resets every item's isChecked and every head's isEnabled. It then reloads the current head's
	 * item list and refreshes the head adapter, so the popup shows no checks.
	 */
	void cleanCategoryItemSelected() {
		if (_categoryDataList != null && _categoryDataList.size() > 0) {
			for (int i = 0; i < _categoryDataList.size(); i++) {
				Map<String, Object> categoryData = _categoryDataList.get(i);
				List<Map<String, Object>> itemList = (List<Map<String, Object>>) categoryData
						.get("ItemList");
				for (int j = 0; j < itemList.size(); j++) {
					itemList.get(j).put("isChecked", false);
				}
				categoryData.put("isEnabled", false);
			}

			loadCategoryItemList((List<Map<String, Object>>) _categoryDataList
					.get(_selectedPosition).get("ItemList"));
		}

		if (_categoryHeadAdapter != null)
			_categoryHeadAdapter.notifyDataSetChanged();
	}

	/**
	 * A head counts as enabled if any of its items is checked. The guard returns when
	 * _selectedPosition is outside the list, such as when it is empty, and the head adapter is
	 * notified only when the flag actually changes.
	 */
	void calculateCategoryHeadSelected() {
		if (_categoryDataList.size() <= _selectedPosition)
			return;

		Map<String, Object> categoryData = _categoryDataList
				.get(_selectedPosition);
		List<Map<String, Object>> itemList = (List<Map<String, Object>>) categoryData
				.get("ItemList");
		boolean isEnabled = false;
		for (int j = 0; j < itemList.size(); j++) {
			if ((boolean) itemList.get(j).get("isChecked")) {
				isEnabled = true;
				break;
			}
		}
		if ((boolean) categoryData.get("isEnabled") != isEnabled) {
			categoryData.put("isEnabled", isEnabled);
			_categoryHeadAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * False until the first head row is rendered; that first getView loads its item list, so items
	 * are visible as soon as the popup opens.
	 */
	private boolean _isCategoryLoaded = false;
	/**
	 * Shows a busy dialog and, on a background thread, fetches the category tree if the popup has
	 * not been built yet. It then builds or reuses the popup on the UI thread and shows it under
	 * the button.
	 */
	private View.OnClickListener _categoryButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				url = Constants.ServerUri + "/QueryCategory?tk="
						+ URLEncoder.encode(Token);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// While the popup view is null the tree is fetched again. A null reply
						// only ends the busy dialog, so the next click retries. Once the view is
						// built, later opens reuse _categoryDataList with its check flags.
						if (_popupCategoryView == null) {
							String result = Method.doGet(url);
							// 若是从服务器返回了信息
							if (result == null) {
								endBusy();
								return;
							}

							loadCategoryData(result);
						}

						runOnUiThread(new Runnable() { // 开启UI线程更新界面
							public void run() {
								if (_popupCategoryView == null) {
									_popupCategoryView = getLayoutInflater()
											.inflate(
													R.layout.activity_popupwindow_left,
													null, false);
									_categoryHeadListView = (ListView) _popupCategoryView
											.findViewById(R.id.popudown_listView);
									_categoryItemListView = (ListView) _popupCategoryView
											.findViewById(R.id.popuLeft_listView);
									_categoryItemEnterAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.category_item_enter);
									_categoryItemEnterAnimation
											.setFillEnabled(true);
								}

								// The listener, the adapter and the PopupWindow are recreated on
								// every open, but they reuse the same inflated view and lists.
								_categoryHeadListView
										.setOnItemClickListener(_categoryHeadItemClickListener);

								_categoryHeadAdapter = new SimpleAdapter(
										m_context, _categoryDataList,// 数据来源
										R.layout.popudown_list_item,// ListItem的XML布局实现
										new String[] { "Name" },// item数据的key
										new int[] { R.id.btn_type }// item
																	// Title显示控件的id
								) {
									public View getView(int position,
											View convertView, ViewGroup parent) {
										try {
											boolean isEnable = false;
											if (convertView == null)
												convertView = m_Inflater
														.inflate(
																R.layout.popudown_list_item,
																parent, false);

											TextView tb = (TextView) convertView
													.findViewById(R.id.btn_type);

											// Branch order matters: the first render loads items
											// and enables its row, the selected head is always
											// enabled, and other heads are enabled only if
											// isEnabled is true.
											if (_isCategoryLoaded == false) {
												tb.setEnabled(true);
												List<Map<String, Object>> itemList = (List<Map<String, Object>>) _categoryDataList
														.get(position)
														.get("ItemList");
												loadCategoryItemList(itemList);
												isEnable = true;
											} else if (_selectedPosition == position) {
												tb.setEnabled(true);
												isEnable = true;
											} else if ((boolean) _categoryDataList
													.get(position).get(
															"isEnabled") == false) {
												tb.setEnabled(false);
											} else {
												tb.setEnabled(true);
												isEnable = true;
											}

											_isCategoryLoaded = true;
											Log.i("EDP",
													tb.getText() + ": "
															+ position + " = "
															+ isEnable);
										} catch (Exception e) {
											e.printStackTrace();
										}

										return super.getView(position,
												convertView, parent);
									}
								};
								_categoryHeadListView
										.setAdapter(_categoryHeadAdapter);
								// A focusable window the size of the screen, so the popup receives
								// touches and key events while it is open.
								popupCategoryWindow = new PopupWindow(
										_popupCategoryView,
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT,
										true);
								// 显示窗口显示在Button的下方
								popupCategoryWindow.showAsDropDown(v);
								popupCategoryWindow.setOutsideTouchable(true);
								// 设置背景
								popupCategoryWindow
										.setBackgroundDrawable(new ColorDrawable(
												Color.TRANSPARENT));
								// Handles touches that reach the popup root rather than its lists.
								// Such a touch saves the current head's state and dismisses the
								// popup. If the touch lies over the search button, that button is
								// clicked as well.
								_popupCategoryView
										.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View touchedView,
													MotionEvent event) {
												if (popupCategoryWindow != null
														&& popupCategoryWindow
																.isShowing()) {
													calculateCategoryHeadSelected();
													popupCategoryWindow
															.dismiss();
													popupCategoryWindow = null;
												}

												// The popup is anchored below the category button,
												// so its Y is shifted by that button's bottom before
												// the test: with bottom 120, a touch at y 30 is
												// tested as 150.
												if (new Rect(
														_btnQuery.getLeft(),
														_btnQuery.getTop(),
														_btnQuery.getRight(),
														_btnQuery.getBottom())
														.contains((int) event
																.getX(),
																(int) (event
																		.getY() + _btnCategory
																		.getBottom())))
													_btnQuery.performClick();

												// Returning false leaves the event unconsumed.
												return false;
											}
										});

								// Scrolls back to the previously selected head when the popup
								// reopens.
								if (_selectedPosition != 0)
									_categoryHeadListView
											.setSelection(_selectedPosition);

								endBusy();
							}
						});
					}
				}).start();

				// Runs in onClick on the UI thread, before any runnable the thread posts, so the
				// dialog always exists before endBusy cancels it.
				showBusy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Holds the most recent busy dialog; showBusy replaces it and endBusy cancels it.
	 */
	ProgressDialog m_dialog = null;

	/**
	 * A spinner that cannot be cancelled, so the user waits until endBusy runs.
	 */
	private void showBusy() {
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
	 * Callable from any thread, because the cancel is posted to the UI thread.
	 */
	private void endBusy() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (m_dialog != null)
						m_dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
