/*
 * Runs the entry flow in one activity by swapping layouts: a privacy consent screen (only while
 * the stored flag asks for it), then a login form, then the main menu. Login posts the user name
 * and a DES-encoded password on a background thread. The JSON reply supplies the display name, a
 * token and a comma-separated authority list, which getArray turns into feature flags. ToMain uses
 * those flags to hide query buttons and passes the token and flags in the intents that open
 * MonthlyTypeActivity and DataQueryActivity. A spinner covers the login request, and a double
 * press of Back ends the process.
 */
package mut.edp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mut.edp.view.XListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity implements XListView.IXListViewListener {
	Context m_context;
	EditText m_name;
	EditText m_pwd;
	Button m_clear;
	Button m_login;
	Button m_mainBack;
	Button m_dataQuery;
	Button m_pQuery;
	TextView m_helloName;
	Button m_eQuery;
	Button m_eQuery_s;

	int width, height;

	String url = null;

	String DEVICE_ID = null;

	/**
	 * Feature flags filled by getArray from the login reply. They decide which query buttons
	 * ToMain shows and what the launched screens receive.
	 */
	boolean HasEQuery = false;
	boolean HasEQuery_s = false;
	boolean HasPQuery = false;
	/**
	 * Set to 1 when the authority list contains code 31, otherwise 0; it is forwarded as
	 * IsShowTenThousand.
	 */
	int m_showTenThousand = 0;

	// -1不能选择，0为小类，1为单一，2为两个都有
	int m_showMonthly = -1;
	int m_showFlash = -1;
	int m_showYearly = -1;

	public static long Last_Download_File_Id = 0;

	/**
	 * Session token from the login reply, passed to the query screens.
	 */
	String Token = null;

	/**
	 * Time of the last Back press that showed the exit hint, used for the 2 s double-press check.
	 */
	private long exitTime = 0;

	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	XListView dqListView;
	List<Map<String, Object>> dqList = new ArrayList<Map<String, Object>>();
	SimpleAdapter dpAdapter;
	// 当前页码
	int dpPi = 0;
	int seq = 0;
	private Handler mHandler;

	ProgressDialog m_dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_context = this;

		CrashHandler catchExcep = CrashHandler.getInstance();
		// 注册crashHandler
		catchExcep.init(getApplicationContext());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		ToPrivacy();
	}

	/**
	 * 隐私政策
	 */
	private void ToPrivacy() {
		// The consent screen is shown while the stored flag is true. Accepting stores false, so
		// later launches go straight to login.
		if (SharedPreferencesUtils.getPrivacyBoolean(this)) {
			setContentView(R.layout.activity_privacy);
			Button btn_positive = (Button) findViewById(R.id.positive);
			Button btn_negative = (Button) findViewById(R.id.negative);
			TextView message = (TextView) findViewById(R.id.message);
			// API 24 起使用带标志的 fromHtml
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				message.setText(Html.fromHtml("请您在使用前阅读并同意<a href='http://stats.example/app_privacy.htm'>《隐私政策和用户协议》</a>", Html.FROM_HTML_MODE_COMPACT));
			}
			else {
				message.setText(Html.fromHtml("请您在使用前阅读并同意<a href='http://stats.example/app_privacy.htm'>《隐私政策和用户协议》</a>"));
			}
			btn_positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesUtils.setPrivacyBoolean(MainActivity.this, false);
					ToLogin();
				}
			});
			btn_negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining ends the whole process, not just this activity.
					MainActivity.this.finish();
					MainActivity.this.onDestroy();
					System.exit(0);
				}
			});
			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the message opens a PrivacyDialog whose bottom button only dismisses
					// it.
					final PrivacyDialog privacyDialog = new PrivacyDialog(MainActivity.this);
					privacyDialog.setOnClickBottomListener(new PrivacyDialog.OnClickBottomListener() {
						@Override
						public void onClick() {
							privacyDialog.dismiss();
						}
					}).show();
				}
			});
		}
		else {
			ToLogin();
		}
	}

	/**
	 * 登录
	 */
	private void ToLogin() {
		setContentView(R.layout.login);

		m_name = (EditText) findViewById(R.id.et_userName);
		m_pwd = (EditText) findViewById(R.id.et_password);
		m_login = (Button) findViewById(R.id.btn_login);
		m_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String username = m_name.getText().toString();
				final String password = m_pwd.getText().toString();

				// Empty fields are rejected before any request is made, but whitespace-only input
				// passes this check.
				if ("".equals(username) || "".equals(password)) {
					Toast.makeText(m_context, "用户名和密码不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Only the encoded password goes into the request; the plain text is not sent.
					final String desp = DESHelper.encode("DES_KEY_PLACEHOLDER", password);

					url = Constants.ServerUri + "/Login";
					new Thread(new Runnable() {
						// These are filled from the reply on the worker thread and read later in
						// the posted UI runnables. Success stays false when there is no reply or
						// parsing fails.
						String Name = null;
						Boolean Success = false;

						@Override
						public void run() {
							List<NameValuePair> paramP = new ArrayList<NameValuePair>();
							paramP.add(new BasicNameValuePair("u", username));
							paramP.add(new BasicNameValuePair("p", desp));
							String data = Method.doPost(url, paramP);

							if (data != null) {
								try {
									JSONTokener parse = new JSONTokener(data);
									JSONObject jo = (JSONObject) parse.nextValue();
									String Authority = jo.getString("Authority");

									// Authority is applied before Name, Success and Token are
									// read. A reply that fails on a later field therefore still
									// rebuilds the flags but leaves Success false.
									getArray(Authority);

									Name = jo.getString("Name");
									Success = jo.getBoolean("Success");
									Token = jo.getString("Token");
								} catch (Exception e) {
									e.printStackTrace();
									// 失败
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(m_context, "登录失败",
													Toast.LENGTH_SHORT).show();
										}
									});
								}

							}
							// The spinner is closed on every outcome before the result is
							// reported.
							endBusy();
							// A null reply skips parsing and lands here as a failure. A parse
							// error shows both the failure toast and this one.
							if (Success) {
								// 成功,进入主页面
								runOnUiThread(new Runnable() {
									public void run() {
										ToMain(Name);
									}
								});

							} else {
								// 不存在该用户名和密码
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(m_context,
												"不存在该用户名和密码",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();

					// Shown after the thread starts. endBusy posts its cancel to the UI thread,
					// which runs it only after this click handler returns.
					showBusy();
				}
			}
		});

		m_clear = (Button) findViewById(R.id.btn_clear);
		m_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_name.setText(null);
				m_pwd.setText(null);
			}
		});
	}

	/**
	 * 转到主界面
	 */
	private void ToMain(String name) {
		setContentView(R.layout.activity_main);

		m_helloName = (TextView) findViewById(R.id.hello_name);
		m_helloName.setText(" " + name);
		m_mainBack = (Button) findViewById(R.id.btn_main_back);
		m_mainBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back from the menu rebuilds the login form. The flags and token are kept from
				// the last login until a later one replaces them.
				ToLogin();
			}
		});

		m_dataQuery = (Button) findViewById(R.id.btn_dataQuery);
		m_dataQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(m_context, MonthlyTypeActivity.class);
				// type1, type2 and type3 carry the yearly, flash and monthly levels, each from -1
				// to 2.
				intent.putExtra("type1", m_showYearly);
				intent.putExtra("type2", m_showFlash);
				intent.putExtra("type3", m_showMonthly);
				intent.putExtra("token", Token);
				startActivity(intent);
			}
		});

		m_eQuery = (Button) findViewById(R.id.btn_eQuery);
		m_eQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(m_context, DataQueryActivity.class);
				// Both e-query buttons open the same screen with list eqList and differ only in
				// flag (1 or 2).
				intent.putExtra("flag", 1);
				intent.putExtra("Token", Token);
				intent.putExtra("IsShowTenThousand", m_showTenThousand);
				intent.putExtra("list", "eqList");
				startActivity(intent);
			}
		});

		m_eQuery_s = (Button) findViewById(R.id.btn_eQuery_s);
		m_eQuery_s.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(m_context, DataQueryActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("Token", Token);
				intent.putExtra("IsShowTenThousand", m_showTenThousand);
				intent.putExtra("list", "eqList");
				startActivity(intent);
			}
		});

		m_pQuery = (Button) findViewById(R.id.btn_pQuery);
		m_pQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(m_context, DataQueryActivity.class);
				intent.putExtra("Token", Token);
				// The p-query intent sends only the token and pqList, with no flag or
				// IsShowTenThousand extra.
				intent.putExtra("list", "pqList");
				startActivity(intent);
			}
		});

		// Counting starts at 1 for the data query button, which is never hidden.
		int buttonCount = 1;
		if (HasEQuery) {
			buttonCount++;
		}
		if (HasEQuery_s) {
			buttonCount++;
		}
		if (HasPQuery) {
			buttonCount++;
		}
		int hiddenVisibility = View.INVISIBLE;
		// With two or fewer visible buttons, the hidden ones are removed from the layout; with
		// three or more, they keep their space as INVISIBLE. For example, only HasEQuery gives a
		// count of 2, so the other two go GONE. HasEQuery plus HasPQuery gives 3, so only the e_s
		// button turns INVISIBLE.
		if (buttonCount <= 2) {
			hiddenVisibility = View.GONE;
		}

		if (!HasEQuery) {
			m_eQuery.setVisibility(hiddenVisibility);
		}
		if (!HasEQuery_s) {
			m_eQuery_s.setVisibility(hiddenVisibility);
		}
		if (!HasPQuery) {
			m_pQuery.setVisibility(hiddenVisibility);
		}

		TextView privacy = (TextView) findViewById(R.id.tv_privacy);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			privacy.setText(Html.fromHtml("<a href='http://stats.example/app_privacy.htm'>隐私政策和用户协议</a>", Html.FROM_HTML_MODE_COMPACT));
		}
		else {
			privacy.setText(Html.fromHtml("<a href='http://stats.example/app_privacy.htm'>隐私政策和用户协议</a>"));
		}

		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(m_context, PrivacyShowActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Splits the comma-separated codes and rebuilds every flag from its reset value, so
	 * permissions from an earlier login do not carry over. Unknown codes are ignored, and within
	 * one group the last code wins: 110,112 gives m_showYearly 2. A null list returns before the
	 * reset and leaves the old flags. An empty string resets all flags and sets none.
	 */
	public void getArray(String Authority) {
		if (Authority == null)
			return;
		String[] array = Authority.split(",");
		HasEQuery = false;
		HasEQuery_s = false;
		HasPQuery = false;
		m_showTenThousand = 0;
		// 每年查询
		m_showYearly = -1;
		// 快报
		m_showFlash = -1;
		// 每月查询
		m_showMonthly = -1;
		for (int i = 0; i < array.length; i++) {
			if ("2".equals(array[i])) {
				HasEQuery = true;
			} else if ("3".equals(array[i])) {
				HasEQuery_s = true;
			} else if ("4".equals(array[i])) {
				HasPQuery = true;
			} else if ("110".equals(array[i])) {
				m_showYearly = 0;
			} else if ("111".equals(array[i])) {
				m_showYearly = 1;
			} else if ("112".equals(array[i])) {
				m_showYearly = 2;
			} else if ("120".equals(array[i])) {
				m_showMonthly = 0;
			} else if ("121".equals(array[i])) {
				m_showMonthly = 1;
			} else if ("122".equals(array[i])) {
				m_showMonthly = 2;
			} else if ("130".equals(array[i])) {
				m_showFlash = 0;
			} else if ("131".equals(array[i])) {
				m_showFlash = 1;
			} else if ("132".equals(array[i])) {
				m_showFlash = 2;
			} else if ("31".equals(array[i])) {
				m_showTenThousand = 1;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press only shows the hint and starts a 2 s window; a second press within that
		// window ends the process. Once 2000 ms have passed, the next press shows the hint again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				onDestroy();
				System.exit(0);
			}
			// Back is consumed in both branches, so the default Back handling never runs for this
			// key.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 停止刷新
	 */
	private void onLoad() {
		dqListView.stopRefresh();
		dqListView.stopLoadMore();

	}

	/*
	 * 忙碌
	 */
	void showBusy() {
		// The dialog cannot be cancelled by the user, so only endBusy closes it. Errors while
		// showing it are only logged.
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

	/*
	 * 结束忙碌
	 */
	void endBusy() {
		// Posting to the UI thread lets the login worker call this directly. It does nothing if
		// showBusy never created a dialog.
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
	
	/**
	 * Opens an existing file in another app, using the MIME type from Method.getMIMEType and
	 * starting the viewer as a new task. A missing path only shows a toast.
	 */
	void showPdfFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = Method.getMIMEType(file);
			intent.setDataAndType(Uri.fromFile(file), type);
			startActivity(intent);
		} else {
			Toast.makeText(m_context, "不存在该文件！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
}
