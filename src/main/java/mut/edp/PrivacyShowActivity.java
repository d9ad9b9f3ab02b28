/*
 * A full-screen page without a title bar that shows the same privacy text rendered from HTML, with
 * a back button that closes it.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyShowActivity extends Activity implements View.OnClickListener {
    private ProgressDialog m_progressBar;	//显示进度条  
    
	@Override   
    protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacy_show);
		
		Button btnBack = (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		TextView tvContent = (TextView)this.findViewById(R.id.tv_content);
		String content = this.getResources().getString(R.string.privacy_content);
		// Like PrivacyDialog, it uses the flags overload from API 24 onward and the one-argument
		// form below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tvContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
	     } else {
	    	 tvContent.setText(Html.fromHtml(content));
	     }
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id){
			// The back button is the only view that has this listener, and it just closes the
			// activity.
			case R.id.btn_back:
				finish();
			    break;
		}
		
	}
}
