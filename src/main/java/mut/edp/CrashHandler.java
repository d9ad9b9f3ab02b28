/*
 * Logs every uncaught exception under the tag EDP with the thread name and package name, then
 * passes it to whichever default handler was installed before init(). init() must run before any
 * crash, since uncaughtException reads the stored context.
 */
package mut.edp;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常的处理：记录日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A repeat init() keeps the earlier handler, so this handler never forwards to itself.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("EDP", "crash in " + thread.getName() + " (" + mContext.getPackageName() + ")", ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
