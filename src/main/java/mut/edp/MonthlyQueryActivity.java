/*
 * Pages through documents for one category, type and year, fetched from the server and shown in a
 * list that loads more at its bottom. Category, type and token arrive as intent extras. Each fetch
 * runs on a worker thread, parses a JSON array into rows with a running sequence number, and then
 * touches the list on the UI thread. A first load shows a blocking spinner and builds a new
 * adapter; a load-more appends to the same list and stops the footer. The query button resets the
 * paging state and starts a new first load with the year chosen in the spinner.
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
import android.widget.Spinner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mut.edp.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyQueryActivity  extends Activity implements  XListView.IXListViewListener,  View.OnClickListener {
	
	private XListView m_lvResult;
	MarqueeListAdapter m_adapter;
	private Handler mHandler;
	private Context m_context;
	private int m_categoryType;
	private int m_monthlyType;
	/**
	 * The page actually requested is 1-based; onCreate and the query button set it to 1.
	 */
	private int m_pageIndex = 0;
	/**
	 * A running count of rows, used for "Seq"; it carries on across pages and is reset only by the
	 * query button.
	 */
	private int m_itemIndex = 0;
	private int m_selectedYear = 0;
	private String m_token;
	
	List<Map<String, Object>> m_datalist = new ArrayList<Map<String, Object>>();
	
	 ProgressDialog m_dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_monthly_query);
		m_context= this;
		
		Intent intent=getIntent();
		m_categoryType = intent.getIntExtra("category", 0);
		m_monthlyType = intent.getIntExtra("type", 0);
		m_token = intent.getStringExtra("token");
		
		
		Button btnBack = (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		Button btnMain = (Button)this.findViewById(R.id.btn_main);
		btnMain.setOnClickListener(this);
		
		m_lvResult = (XListView) findViewById(R.id.lv_result);
		m_lvResult.setPullLoadEnable(true);
		m_lvResult.setPullRefreshEnable(false);
		
		Button btnQuery = (Button)this.findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(this);
		
		m_pageIndex = 1;
		// If getCurrentYear returns Y, category 3 starts on Y and every other category starts on
		// Y-1.
		if(m_categoryType != 3){	//not 月报
			m_selectedYear = Method.getCurrentYear() - 1;
		}
		else{
			m_selectedYear = Method.getCurrentYear();
		}				
		
		initYear();
		
		loadMonthlyData(m_pageIndex, false);
	}

	/**
	 * Fetches one page on a worker thread; isLoadMore chooses between replacing the adapter with a
	 * busy dialog and appending under the list footer.
	 */
	private void loadMonthlyData(final int pageIndex, final boolean isLoadMore) {
		new Thread(new Runnable() {
			public void run() {
			

			String strUrl = Constants.ServerUri + "/QueryMonthlyList?c=" + m_categoryType
					+ "&t=" + m_monthlyType + "&y=" + m_selectedYear + "&pi=" + pageIndex
					+ "&tk=" + URLEncoder.encode(m_token);
            // A null result is handled as a failed request in the else branch below.
            String resultString=Method.doGet(strUrl);
            
            if (resultString!=null) {
            	final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			    	// If parsing throws partway through, the rows built so far are still added.
			    	try {
				          //转换为JSON对象
				          JSONArray jsonArray=new JSONArray(resultString);
				          //循环
				          for(int i =0;i<jsonArray.length();i++){
					            //获取数组中的对象
					            JSONObject jsonObj = (JSONObject)jsonArray.opt(i);
					            HashMap<String, Object> row = new HashMap<String, Object>();
					            // With ten rows on page 1, page 2 starts at Seq 11.
					            m_itemIndex++;
					            row.put("Seq", m_itemIndex);
					            row.put("Name", jsonObj.getString("Name"));
					            row.put("Url", jsonObj.getString("Url"));
					            
					            rows.add(row);
				            } 	    				         
					      } catch (Exception e) {
						        e.printStackTrace();
					   }	
				
				// Only a first load shows the busy dialog, so only a first load closes it.
				if(isLoadMore == false)
					endBusy();
			
			
			    runOnUiThread(new Runnable() {
					public void run() {
						// The shared list changes only on the UI thread, the same thread where the
						// adapter reads it.
						m_datalist.addAll(rows);
						if (isLoadMore==false) {
							m_adapter = new MarqueeListAdapter(MonthlyQueryActivity.this, m_context, m_datalist);
							m_lvResult.setAdapter(m_adapter);
							m_lvResult.setXListViewListener(MonthlyQueryActivity.this);
							// mHandler is created only here, so onLoadMore relies on a first load
							// having returned a result.
							mHandler = new Handler();
						} else {
							m_adapter.notifyDataSetChanged();
							m_lvResult.stopRefresh();
							m_lvResult.stopLoadMore();
						}
					}
				}); 
            	
		}else{
			if(isLoadMore == false)
				endBusy();
			else
				runOnUiThread(new Runnable() {
					public void run() {
						// Undoing the increment makes the next load-more request the same page
						// again.
						m_pageIndex--;
						m_lvResult.stopLoadMore();
					}
				});
		}
		}
		}).start();
		
		// The dialog is shown on the calling thread after the worker starts; endBusy later closes
		// it through runOnUiThread.
		if(isLoadMore == false)
			showBusy();
	}	 

	/**
	 * Fills the year spinner from Constants.getYearList, with labels made of the year and a
	 * one-character suffix.
	 */
	void initYear()
    {
    	int[] years = Constants.getYearList();
    	List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();  
        for (int i=0; i<years.length; i++) {  
        	Map<String, Object> row = new HashMap<String, Object>();
            row.put("txt",  years[i] + "年");
            datalist.add(row);
        }
        
        SimpleAdapter adapter = new SimpleAdapter(m_context, datalist, R.layout.spinner_item,  
            new String[]{"txt"}, new int[] { R.id.sp_item });
      
        Spinner spinner = (Spinner) findViewById(R.id.sp_year);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (Map<String, Object>) parent.getSelectedItem();
				String txt = map.get("txt").toString();				
				// Cuts the suffix added when the label was built and parses the remaining digits
				// as the year.
				m_selectedYear = Integer.parseInt(txt.substring(0, txt.length() - 1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        
        // The second entry is selected whenever the default year is not the first entry in the
        // list.
        if(m_selectedYear != years[0])
        {
        	spinner.setSelection(1);
        }
        else {
        	 spinner.setSelection(0);
		}
    }
	
	/**
	 * Left empty because pull-to-refresh is disabled in onCreate.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Waits two seconds, then requests the next page as a load-more.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_pageIndex++;
				loadMonthlyData(m_pageIndex, true);
			}
		}, 2000);

	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.btn_back)
		{
			finish();
		}else if(vid == R.id.btn_main)
		{
			NavigateToMain();
		}else if(vid == R.id.btn_query)
		{
			m_pageIndex = 1;
			m_itemIndex = 0;
			
			// The list is cleared and the adapter notified so the old rows vanish before the new
			// first load.
			m_datalist.clear();
			if(m_adapter != null)
				m_adapter.notifyDataSetChanged();
			loadMonthlyData(m_pageIndex, false);
		}
		
	}
	
	/**
	 * Also closes the open MonthlyTypeActivity, if there is one, so both screens leave the stack.
	 */
	void NavigateToMain() {
		finish();
		if(MonthlyTypeActivity.Instance != null)
			MonthlyTypeActivity.Instance.close();
	}
	
	/**
	 * The spinner cannot be cancelled by the user; the dialog is kept in m_dialog so that endBusy
	 * can close it.
	 */
	void showBusy()
	{
		try{
			 m_dialog = new ProgressDialog(m_context) ;
			 m_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
			 m_dialog.setIndeterminate(true);
			 m_dialog.setCancelable(false);
			 m_dialog.show();
		 } catch (Exception e){
			 e.printStackTrace() ;
		}	
	}
	
	void endBusy()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					if(m_dialog != null)
						m_dialog.cancel();
				 } catch (Exception e){
					 e.printStackTrace() ;
				}
			}
		});
	}
}
