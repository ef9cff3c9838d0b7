package com.briverel.common;

/**
 * The payment SDK's result string, "resultStatus={9000};memo={..};result={..}", split into its
 * three parts.
 */
public class PayResult {
	private final String raw;
	public String resultStatus;
	public String memo;
	public String result;

	public PayResult(String raw) {
		this.raw = raw;
	}

	/** Fills the three parts (null when absent) and returns resultStatus ("9000": paid). */
	public String parse() {
		resultStatus = value("resultStatus");
		memo = value("memo");
		result = value("result");
		return resultStatus;
	}

	private String value(String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}
}
