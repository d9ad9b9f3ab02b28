/*
 * A dialog in its own style that shows the privacy text as HTML above an OK button. Its minimum
 * width follows the screen width. The OK button calls the listener set through
 * setOnClickBottomListener; the listener is looked up at click time, so it can be set before or
 * after show.
 */
package mut.edp;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyDialog  extends Dialog {
	private Button _btnOk;  
	private TextView _tvMessage;  
	public PrivacyDialog.OnClickBottomListener onClickListener;

	 public PrivacyDialog(Context context) {
	     super(context, R.style.PrivacyDialog);//引入的style样式
	 }

	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
	     super.onCreate(savedInstanceState);  
	     this.setContentView(R.layout.privacy_dialog);//自定义的弹窗layout布局 
	     Window window = this.getWindow();
	     // Screen width minus 100 pixels; on a display 1080 pixels wide the minimum is 980.
	     window.getDecorView().setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels-100);
	
	     initView();
	     String content = getContext().getResources().getString(R.string.privacy_content);
	     // The two-argument Html.fromHtml exists only from API 24; older versions use the
	     // one-argument form.
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    	 _tvMessage.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
		     } else {
		    	 _tvMessage.setText(Html.fromHtml(content));
		     }
	     initEvent();
	 }  

	 /**从布局文件中获取ui对象，使dialog能控制ui*/  
	 private void initView(){  
	     _btnOk=(Button) findViewById(R.id.btn_ok);  
	     _tvMessage=(TextView)findViewById(R.id.message);  
	 }  
	   
	 /**初始化控件的事件*/  
	 private void initEvent(){  
		 _btnOk.setOnClickListener(new View.OnClickListener() {   
	         @Override  
	         public void onClick(View v) {  
	                 // With no listener set, a tap does nothing and the dialog stays open, because
	                 // nothing here dismisses it.
	                 if (onClickListener!=null) {
	                	 onClickListener.onClick();  
	                 }
	         }  
	       });  
	 }  
	   
	 @Override  
	 public void show() {  
	     super.show();  
	 }  
	   
	 /**
	  * Returns this so that the call can be chained before show.
	  */
	 public PrivacyDialog setOnClickBottomListener(PrivacyDialog.OnClickBottomListener onClickBottomListener){  
	     this.onClickListener=onClickBottomListener;  
	     return this;  
	 }  
	   
	 public interface OnClickBottomListener{  
	     public void onClick();  
	 }  
}
