/*
 * Converts loosely typed values to int, float, double or String, turning null into 0 or an empty
 * string. The numeric methods cast when the object is already that exact wrapper type and
 * otherwise parse its toString(), so text that does not parse throws NumberFormatException.
 */
package com.briverel.utils;

public class DataUtils {
	/**
	 * A Long 5 parses as "5" and gives 5, but a Double 2.5 becomes "2.5" and throws.
	 */
	public static int toInt(Object o) {
		int result = 0;

		if (o != null) {
			if (o instanceof java.lang.Integer)
				result = (Integer) o;
			else {
				result = Integer.parseInt(o.toString());
			}
		}

		return result;
	}

	public static float toFloat(Object o) {
		float result = 0;

		if (o != null) {
			if (o instanceof java.lang.Float)
				result = (Float) o;
			else {
				result = Float.parseFloat(o.toString());
			}
		}

		return result;
	}

	public static double toDouble(Object o) {
		double result = 0;

		if (o != null) {
			if (o instanceof java.lang.Double)
				result = (Double) o;
			else {
				result = Double.parseDouble(o.toString());
			}
		}

		return result;
	}

	public static String toStr(Object o) {
		String result = "";
		if (o != null)
			result = o.toString();

		return result;
	}
}
