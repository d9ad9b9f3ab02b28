/*
 * Keeps one flag in the private preferences file edp; it reads true until set, so the privacy
 * notice is due on a first launch, and apply() saves asynchronously.
 */
package mut.edp;

import android.content.Context;

/**
 * 隐私政策是否还需要显示：同意后保存为false
 */
public class SharedPreferencesUtils {
	private static final String NAME = "edp";
	private static final String KEY_PRIVACY = "privacy";

	public static boolean getPrivacyBoolean(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY, true);
	}

	public static void setPrivacyBoolean(Context context, boolean value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY, value).apply();
	}
}
