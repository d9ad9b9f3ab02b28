package mut.edp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends AppTestSupport {

	@Test
	public void consentIsAskedOnceThenLoginComesFirst() {
		MainActivity first = launch();
		assertNotNull(first.findViewById(R.id.positive));
		assertNull(first.findViewById(R.id.et_userName));

		click(first, R.id.positive);
		assertNotNull(first.findViewById(R.id.et_userName));

		MainActivity second = launch();
		assertNull(second.findViewById(R.id.positive));
		assertNotNull(second.findViewById(R.id.btn_login));
	}

	@Test
	public void messageShowsThePolicyUntilItsButtonClosesIt() {
		MainActivity main = launch();
		click(main, R.id.message);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrivacyDialog);
		assertTrue(dialog.isShowing());
		String policy = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		assertTrue(policy, policy.startsWith("隐私政策和用户协议"));

		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}
}
