/*
 * Gates Android logcat output by one shared static level and turns caught exceptions into reports.
 * Each plain method compares logLevel with its own threshold before calling android.util.Log. The
 * thresholds run from 1 for error up to 5 for verbose. logException renders a stack trace and
 * writes it through error. It then posts the trace to the server on a new thread and, when
 * LocalPrefs.isDebug is set, also hands the exception to ErrorReporter.
 */
package com.briverel.utils;

import android.util.Log;

import com.briverel.App;
import com.briverel.ErrorReporter;
import com.briverel.hessian.PublicApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class MyLog {
	// Higher levels enable more output: 1 error, 2 warn, 3 info, 4 debug, 5 verbose
	private static int logLevel = 2;

	/**
	 * Takes effect for every caller at once; for example, setLevel(3) lets info, warn and error
	 * through, while debug and verbose return without output.
	 */
	public static void setLevel(int lv){
		logLevel = lv;
	}

	public static void verbose(String tag, String msg) {
		if (logLevel >= 5)
			Log.v(tag, msg);
	}

	public static void verbose(String tag, String msg, Throwable e) {
		if (logLevel >= 5)
			Log.v(tag, msg, e);
	}
	public static void debug(String tag, String msg) {
		if (logLevel >= 4)
			Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable e) {
		if (logLevel >= 4)
		{	
			Log.d(tag, msg, e);
		
		}
	}

	public static void info(String tag, String msg) {
		if (logLevel >= 3)
			Log.i(tag, msg);
	}

	static void info(String tag, String msg, Throwable e) {
		if (logLevel >= 3)
			Log.i(tag, msg, e);
	}

	public static void warn(String tag, String msg) {
		if (logLevel >= 2)
			Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable e) {
		if (logLevel >= 2)
			Log.w(tag, msg, e);
	}

	public static void error(String tag, String msg) {
		if (logLevel >= 1) {
			Log.e(tag, msg);
			if (App.getContext() != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("tag", tag);
				map.put("msg", msg);
			}
		}
	}
	
	/**
	 * The tag is the source itself when it is a String, otherwise its class name; passing this
	 * from a ServerDB method gives the tag com.briverel.utils.ServerDB.
	 */
	public static void logException(Object source, final Exception e){

		int level =logLevel;
		String tag;
		try {
			if (level >= 1) {
				if(source instanceof String){
					tag = (String)source;
				}
				else
				{
					tag = source.getClass().getName();
				}
				
				
				final String tag1 = tag;
				StringWriter sw = new StringWriter();
				// Printing into a StringWriter captures the whole trace, causes included, as one
				// string.
				e.printStackTrace(new PrintWriter(sw, true));
				String msg = sw.toString();
				MyLog.error(tag1, msg);	
				// The server text puts the tag first, e.g. "at: Foo", then CRLF, then the trace.
				final String text = "at: "+tag+"\r\n"+msg;
				// Report the stack trace to the server in the background
				Thread loggingThread = new Thread(new Runnable(){
					@Override
					public void run() {
						try{							
							PublicApi pApi = new PublicApi();
							pApi.addClientError(App.getUser().getUsername(), text, "exception", 765);
						}
						catch(Exception e)
						{
							
						}
					}
					
				});
				loggingThread.start();
				
				if(LocalPrefs.isDebug)
				{
					ErrorReporter.getInstance().reportException(e);
				}
			}
		} catch (Exception e2) {
		}
		
	}

	/**
	 * Sends only when LocalPrefs.isDebug is set and ignores logLevel; the tag is bracketed in
	 * front of the message, e.g. "[Net]timeout".
	 */
	public static void remoteLog(String tag,String msg)
	{
		if (LocalPrefs.isDebug) {
			ErrorReporter.getInstance().reportMessage("["+tag+"]" + msg);
		}
	}
	public static void error(String tag, String msg, Throwable e) {
		if (logLevel >= 1)
			Log.e(tag, msg, e);
	}
}
