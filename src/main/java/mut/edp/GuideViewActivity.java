/*
 * Shows one guide entry in a WebView, loading a server page built from the type and id passed by
 * GuideListActivity. A progress dialog opened right after the load starts is dismissed when the
 * page finishes. Any download the page starts is handed to another app through an ACTION_VIEW
 * intent.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class GuideViewActivity extends Activity implements View.OnClickListener {
	private ProgressDialog m_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_view);

		Intent intent = this.getIntent();
		int type = intent.getIntExtra("type", 0);
		String id = intent.getStringExtra("id");

		Button backBtn = (Button) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		findViewById(R.id.btn_main).setOnClickListener(this);

		WebView webView = (WebView) findViewById(R.id.wv_content);
		webView.loadUrl(Constants.ServerBase + Constants.FuncGuideView + "?t=" + type + "&k=" + id);
		m_progressBar = ProgressDialog.show(this, getResources()
				.getString(R.string.app_name), "正在加载 ...");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The check lets repeated page-finished callbacks pass without dismissing the
				// dialog a second time.
				if (m_progressBar.isShowing()) {
					m_progressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});

		webView.setDownloadListener(new GuideDownloadListener());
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

	/**
	 * Closes this screen and, if MonthlyTypeActivity has set its Instance, closes that screen too.
	 */
	void NavigateToMain() {
		finish();
		if (MonthlyTypeActivity.Instance != null) {
			MonthlyTypeActivity.Instance.close();
		}
	}

	class GuideDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download is not handled here; the URL is passed to whichever app can view it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
