/*
 * A menu screen that opens the document queries for three categories and a guide choice screen.
 * Intent extras "type1" to "type3" hold a flag for each category: -1 hides its button, 1 gives it
 * a highlighted background, and the flag is passed on as the query's "type". The token is
 * forwarded to every screen started from here. A static Instance lets other screens close this
 * one.
 */
package mut.edp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MonthlyTypeActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared by close, or in onDestroy only while it still points to this
	 * activity.
	 */
	static MonthlyTypeActivity Instance;
	int m_showMonthly = -1;
	int m_showFlash = -1;
	int m_showYearly = -1;
	
	private String m_token;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_monthly_type);
		Instance =this;
		
		Intent intent=getIntent();
		m_showYearly = intent.getIntExtra("type1", -1);
		m_showFlash = intent.getIntExtra("type2", -1);
		m_showMonthly = intent.getIntExtra("type3", -1);
		m_token = intent.getStringExtra("token");
		
		Button btnBack = (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		Button btn1 = (Button)this.findViewById(R.id.btn_monthly_type1);
		Button btn2 = (Button)this.findViewById(R.id.btn_monthly_type2);
		Button btn3 = (Button)this.findViewById(R.id.btn_monthly_type3);
		Button btn4 = (Button)this.findViewById(R.id.btn_monthly_type4);
		
		// A flag missing from the intent defaults to -1, so that category's button is hidden.
		if(m_showYearly == -1)
    	{
    		btn1.setVisibility(View.GONE);
    	}
		
		if(m_showFlash == -1)
    	{
    		btn2.setVisibility(View.GONE);
    	}
		
		if(m_showMonthly == -1)
    	{
    		btn3.setVisibility(View.GONE);
    	}
    	
    	// Only the first and third buttons have a highlighted background; the second has none.
    	if(m_showYearly == 1)
    	{
    		btn1.setBackgroundResource(R.drawable.btn_monthly1_light_bg);
    	}
    	
    	if(m_showMonthly == 1)
    	{
    		btn3.setBackgroundResource(R.drawable.btn_monthly3_light_bg);
    	}
		
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.btn_monthly_type1)
		{
			// Categories are numbered 1 to 3 by button; MonthlyQueryActivity gives category 3 the
			// current year as its default.
			NavigateToQuery(1, m_showYearly);
			
		}else if(vid == R.id.btn_monthly_type2)
		{
			NavigateToQuery(2, m_showFlash);
		}
		else if(vid == R.id.btn_monthly_type3)
		{
			NavigateToQuery(3, m_showMonthly);
		}
		else if(vid == R.id.btn_monthly_type4)
		{
			NavigateToGuide();
		}
		else if(vid == R.id.btn_back)
		{
			close();
		}
	}
	
	void NavigateToQuery(int type, int showType){
		Intent intent =new Intent();  
        intent.setClass(getApplicationContext(), MonthlyQueryActivity.class);   
        intent.putExtra("category", type); 
        intent.putExtra("type", showType); 
        intent.putExtra("token", m_token); 
        
        startActivity(intent);
	}
	
	void NavigateToGuide(){
		Intent intent =new Intent();  
        intent.setClass(getApplicationContext(), GuideChoiceActivity.class);   
        intent.putExtra("token", m_token);
        
        startActivity(intent);
	}
	
	/**
	 * Clears Instance straight away instead of waiting for onDestroy.
	 */
	void close(){
		finish();
		Instance = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check stops an older instance that is being destroyed from clearing a newer
		// one.
		if (isFinishing() && Instance == this)
			Instance = null;
	}
}
