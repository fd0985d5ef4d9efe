package com.solvolia.core;

import android.util.Log;

import com.solvolia.database.DAL;
import com.solvolia.utils.JsonDateParser;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;

/**
 * A lower number means more severe. Logcat gets a message when its priority is at most
 * MaxPriorityToShow or the current minimum. The database gets it when it is at most the minimum
 * and below VV, or when it is ANALYTIC.
 */
public class PLog {
	// Logging constants
	private static final int E_PRIORITY = 1;
	private static final int W_PRIORITY = 2;
	private static final int I_PRIORITY = 3;
	private static final int D_PRIORITY = 4;
	private static final int V_PRIORITY = 5;
	private static final int VV_PRIORITY = 6;
	private static int MaxPriorityToShow = E_PRIORITY;

	private static String TAG_ANALYTIC = "ANALYTIC";
	
	public static String makeLogTag(Class<?> cls) {
	    return "dtv_" + cls.getSimpleName();
	}

	// Logging methods
	public static void e(String tag, String message) {
		LogMessage(tag, message, E_PRIORITY);
	}
	public static void e(String tag, String message, Exception ex) {
		e(tag, message + "  EXCEPTION: "+ ex);
	}

	public static void w(String tag, String message) {
		LogMessage(tag, message, W_PRIORITY);
	}
	public static void w(String tag, String message, Exception ex) {
		w(tag, message + "  EXCEPTION: "+ ex);
	}

	public static void i(String tag, String message) {
		LogMessage(tag, message, I_PRIORITY);
	}
	public static void i(String tag, String message, Exception ex) {
		i(tag, message + "  EXCEPTION: "+ ex);
	}

	public static void d(String tag, String message) {
		LogMessage(tag, message, D_PRIORITY);
	}
	public static void d(String tag, String message, Exception ex) {
		d(tag, message + "  EXCEPTION: "+ ex);
	}

	public static void v(String tag, String message) {
		LogMessage(tag, message, V_PRIORITY);
	}
	public static void v(String tag, String message, Exception ex) {
		v(tag, message + "  EXCEPTION: "+ ex);
	}

    // Extra-verbose logging - never written to the database
    public static void vv(String tag, String message) {
        LogMessage(tag, message, VV_PRIORITY);
    }
    public static void vv(String tag, String message, Exception ex) {
        vv(tag, message + "  EXCEPTION: "+ ex);
    }

	// Analytic messages are always written to the database
	public static void analytic(String action, String message) {
		if (message == null)
			LogMessage(TAG_ANALYTIC, action, I_PRIORITY);
		else
			LogMessage(TAG_ANALYTIC, String.format("%s %s", action, message), I_PRIORITY);
	}

	// Logging methods - private section
	private static void LogMessage(String tag, String message, int priority) {
		// User priority logging stored in user table - read from there or read from preferences

        // If the user is logged in this will be set
        int minLoggingPriority = 0;
        // With no cached user the minimum is 0, so only errors reach logcat and only analytics
        // reach the database.
        User user = SharedContext.GetInstance().GetUserIfInCache();
        if (user != null)
            minLoggingPriority = user.MaxPriorityToLog;

		// The debug flag replaces the user's level, even a higher one, so VV messages are then
		// never shown.
		if (Utilities.GetBooleanPreference("show_debugging", false))
			minLoggingPriority = V_PRIORITY;  // show verbose logging if the debug flag is set
        
        // Device logging - show messages for *LOWER* or *EQUAL* priority
		if (priority <= MaxPriorityToShow || priority <= minLoggingPriority)
			LogToLogCat(tag, message, priority);
		
        // Database logging - show messages for *LOWER* or *EQUAL* priority below VV, except for the ANALYTIC Tag which is always logged
        if ((priority <= minLoggingPriority && priority < VV_PRIORITY) || tag.equals(TAG_ANALYTIC))
			LogToDatabase(tag, message, priority);
	}

	/**
	 * Synchronized so that concurrent callers do not interleave the chunks of their messages.
	 */
	private synchronized static void LogToDatabase(String tag, String message, int priority) {
		// Break into 512 character chunks and write to the Log table
		ArrayList<String> sqls = new ArrayList<String>();
		String timestamp = JsonDateParser.toString(Utilities.Now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		int len = message.length();
		// A 1100-character message becomes three rows of 512, 512 and 76 characters sharing one
		// timestamp. An empty message writes no row. Single quotes are doubled for the SQL
		// literal.
		for (int ndx = 0; ndx < len; ndx += 512) {
			int seg = (len - ndx) > 512 ? 512 : (len - ndx); 
			sqls.add(String.format("#INSERT INTO Log (Timestamp, Priority, Tag, Message) VALUES ('%s', %d, '%s', '%s')", timestamp, priority, tag, message.substring(ndx, ndx + seg).replace("'", "''")));
		}
		DAL.instance().ExecSql(sqls);
	}
	
	private static void LogToLogCat(String tag, String msg, int priority) {
		final int MAX_LOGCAT_LEN = 200;
		
		// Break LogCat messages into 200 character segments
		String str, prefix = "";
		// A 450-character message logs 200 characters, then "...  " plus 200, then "...  " plus
		// 50. An empty message logs nothing.
		while (msg.length() > 0) {
			if (msg.length() > MAX_LOGCAT_LEN) {
				str = prefix + msg.substring(0, MAX_LOGCAT_LEN);
				msg = msg.substring(MAX_LOGCAT_LEN);
			} else {
				str = prefix + msg;
				msg = "";
			}
			
			switch (priority) {
				case E_PRIORITY:
					Log.e(tag, str);
					break;
				case W_PRIORITY:
					Log.w(tag, str);
					break;
				case I_PRIORITY:
					Log.i(tag, str);
					break;
				case D_PRIORITY:
					Log.d(tag, str);
					break;
				case V_PRIORITY:
					Log.v(tag, str);
					break;
				// Logcat has no level below verbose, so VV uses verbose too.
				case VV_PRIORITY:
					Log.v(tag, str);
					break;
			}
			
			prefix = "...  ";
		}
	}

}
