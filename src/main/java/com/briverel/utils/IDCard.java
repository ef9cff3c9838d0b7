package com.briverel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks an 18-digit resident identity card number.
 */
public class IDCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * Returns "" (this very literal, which callers compare by reference) when the number is valid,
	 * otherwise the reason in words.
	 */
	public static String validate(String idNo) {
		if (idNo == null || idNo.length() != 18) {
			return "身份证号码长度应该为18位";
		}
		String body = idNo.substring(0, 17);
		if (!body.matches("\\d{17}")) {
			return "身份证号码前17位应该都为数字";
		}
		String birth = body.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			Date birthday = format.parse(birth);
			int year = Integer.parseInt(birth.substring(0, 4));
			if (year < 1900 || birthday.after(new Date())) {
				return "身份证出生日期不在有效范围内";
			}
		} catch (ParseException e) {
			return "身份证出生日期无效";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (body.charAt(i) - '0') * WEIGHTS[i];
		}
		char expected = CHECK_CODES.charAt(sum % 11);
		if (Character.toUpperCase(idNo.charAt(17)) != expected) {
			return "身份证号码校验位错误，不是有效的身份证号码";
		}
		return "";
	}
}
