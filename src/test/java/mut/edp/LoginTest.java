/*
 * Robolectric tests of the login and main screens: field and password checks, the greeting and the
 * query buttons each account's rights allow, the extras each main-menu button sends, the privacy
 * page, the back-key prompt and logging out, plus a DES encode and decode round trip.
 */
package mut.edp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	@Test
	public void loginChecksFieldsAndPasswordThenShowsGrantedButtons() throws Exception {
		// Consent is stored first so launch shows the login form rather than the privacy prompt.
		SharedPreferencesUtils.setPrivacyBoolean(RuntimeEnvironment.getApplication(), false);
		final MainActivity main = launch();
		// Launching the app must register CrashHandler as the default handler.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		EditText name = (EditText) main.findViewById(R.id.et_userName);
		EditText password = (EditText) main.findViewById(R.id.et_password);

		name.setText("zhangsan");
		click(main, R.id.btn_login);
		// Asserted straight after the click: an empty password is refused locally, before any
		// request.
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());

		password.setText("wrong");
		click(main, R.id.btn_login);
		// A wrong password needs a server round trip, so the toast is awaited, and the main screen
		// must not appear.
		waitUntil(() -> "不存在该用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(main.findViewById(R.id.hello_name));

		click(main, R.id.btn_clear);
		assertEquals("", name.getText().toString());
		assertEquals("", password.getText().toString());

		MainActivity lisi = login("lisi", "abc123");
		// The greeting carries a leading space; this account is granted only the first enterprise
		// query.
		assertEquals(" 李四", text(lisi, R.id.hello_name));
		assertEquals(View.VISIBLE, lisi.findViewById(R.id.btn_eQuery).getVisibility());
		assertEquals(View.GONE, lisi.findViewById(R.id.btn_eQuery_s).getVisibility());
		assertEquals(View.GONE, lisi.findViewById(R.id.btn_pQuery).getVisibility());
	}

	@Test
	public void mainMenuButtonsStartTheirScreens() throws Exception {
		MainActivity main = login("zhangsan", "123456");
		assertEquals(" 张三", text(main, R.id.hello_name));
		for (int id : new int[] { R.id.btn_eQuery, R.id.btn_eQuery_s, R.id.btn_pQuery }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}

		click(main, R.id.btn_dataQuery);
		Intent data = next(MonthlyTypeActivity.class).getIntent();
		// The -9 default tells a missing extra apart from a real 0.
		assertEquals(1, data.getIntExtra("type1", -9));
		assertEquals(0, data.getIntExtra("type2", -9));
		assertEquals(1, data.getIntExtra("type3", -9));
		assertNotNull(data.getStringExtra("token"));

		click(main, R.id.btn_eQuery);
		Intent eq = next(DataQueryActivity.class).getIntent();
		assertEquals(1, eq.getIntExtra("flag", 0));
		assertEquals(1, eq.getIntExtra("IsShowTenThousand", 0));
		assertEquals("eqList", eq.getStringExtra("list"));
		click(main, R.id.btn_eQuery_s);
		assertEquals(2, next(DataQueryActivity.class).getIntent().getIntExtra("flag", 0));
		click(main, R.id.btn_pQuery);
		assertEquals("pqList", next(DataQueryActivity.class).getIntent().getStringExtra("list"));

		click(main, R.id.tv_privacy);
		PrivacyShowActivity privacy = next(PrivacyShowActivity.class);
		assertTrue(text(privacy, R.id.tv_content).startsWith("隐私政策和用户协议"));
		click(privacy, R.id.btn_back);
		assertTrue(privacy.isFinishing());

		// The first back press is consumed and only asks for a second one.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

		// The main screen's back button returns to the login form in the same activity.
		click(main, R.id.btn_main_back);
		assertNotNull(main.findViewById(R.id.btn_login));
	}

	@Test
	public void desEncodingRoundTrips() {
		String encoded = DESHelper.encode("DES_KEY_PLACEHOLDER", "密码 password");
		assertNotNull(encoded);
		assertNotEquals("密码 password", encoded);
		// Decoding with the same key must give back the text, Chinese characters and space
		// included.
		assertEquals("密码 password", DESHelper.decodeValue("DES_KEY_PLACEHOLDER", encoded));
	}
}
