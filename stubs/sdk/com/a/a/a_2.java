// Stand-in for a bundled library's obfuscated cookie class com.a.a.a_2, written for this project:
// a(host, value) parses a Set-Cookie header value sent by host; b holds its "name=value" part.
package com.a.a;

public class a_2 {
	public final String b;

	private a_2(String b) {
		this.b = b;
	}

	public static a_2 a(String host, String setCookie) {
		int end = setCookie.indexOf(';');
		return new a_2((end < 0 ? setCookie : setCookie.substring(0, end)).trim());
	}
}
