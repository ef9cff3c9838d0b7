/*
 * Turns an exception's stack trace, or a plain message, into text and uploads it along with the
 * current username and a kind tag of "exception" or "message". Each report runs on its own new
 * thread, so the caller never waits on the network.
 */
package com.briverel;

import com.briverel.hessian.PublicApi;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 调试时把异常和日志发给服务器（PublicApi.addClientError），在后台线程发送，发送失败不再处理。
 */
public class ErrorReporter {
	private static ErrorReporter instance;

	/**
	 * Builds the single instance on first use; the method is synchronized so two threads calling
	 * at the same time cannot each create one.
	 */
	public static synchronized ErrorReporter getInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	public void reportException(Exception e) {
		StringWriter sw = new StringWriter();
		// A PrintWriter with auto-flush writes the whole trace into the StringWriter, including
		// causes, so toString holds every frame.
		e.printStackTrace(new PrintWriter(sw, true));
		send(sw.toString(), "exception");
	}

	public void reportMessage(String message) {
		send(message, "message");
	}

	private void send(final String text, final String kind) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new PublicApi().addClientError(App.getUser().getUsername(), text, kind, 765);
				} catch (Exception e) {
				}
			}
		}).start();
	}
}
