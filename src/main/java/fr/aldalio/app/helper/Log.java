/*
 * Stands in for android.util.Log, forwarding each call only when
 * AldalioHelper.isInDevelopmentMode() is true. In other builds nothing is written and the methods
 * return neutral values: 0 for int results, "" for getStackTraceString and false for isLoggable.
 * Classes in fr.aldalio.app.helper can use every overload. Code in other packages sees only the
 * two-argument d, e, i, v and w and the three-argument e.
 */
package fr.aldalio.app.helper;

public class Log {

	/**
	 * These priority values match android.util.Log, so they can be passed to println and
	 * isLoggable here.
	 */
	public static int VERBOSE = 2;
	public static int DEBUG = 3;
	public static int INFO = 4;
	public static int WARN = 5;
	public static int ERROR = 6;
	public static int ASSERT = 7;
	
	static int d(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.d(tag, msg, tr);
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.d(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.e(tag, msg);
		}
		return 0;
	}
	
	public static int e(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.e(tag, msg, tr);
		}
		return 0;
	}
	
	static String getStackTraceString(Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.getStackTraceString(tr);
		}
		return "";
	}
	
	static int i(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.i(tag, msg, tr);
		}
		return 0;
	}
	
	public static int i(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.i(tag, msg);
		}
		return 0;
	}
	
	/**
	 * Returning false outside development mode lets callers skip building expensive messages
	 * entirely.
	 */
	static boolean isLoggable(String tag, int level) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.isLoggable(tag, level);
		}
		return false;
	}
	
	/**
	 * priority should be one of the level constants above; the message is written unchanged under
	 * the given tag.
	 */
	static int println(int priority, String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.println(priority, tag, msg);
		}
		return 0;
	}
	
	public static int v(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.v(tag, msg);
		}
		return 0;
	}
	
	static int v(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.v(tag, msg, tr);
		}
		return 0;
	}
	
	static int w(String tag, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.w(tag, tr);
		}
		return 0;
	}
	
	static int w(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.w(tag, msg, tr);
		}
		return 0;
	}
	
	public static int w(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}
	
	/**
	 * In development builds this reaches android.util.Log.wtf, which depending on system settings
	 * may end the process; other builds never call it.
	 */
	static int wtf(String tag, String msg) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.wtf(tag, msg);
		}
		return 0;
	}
	
	static int wtf(String tag, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.wtf(tag, tr);
		}
		return 0;
	}
	
	static int wtf(String tag, String msg, Throwable tr) {
		if (AldalioHelper.isInDevelopmentMode()) {
			return android.util.Log.wtf(tag, msg, tr);
		}
		return 0;
	}
	
}
