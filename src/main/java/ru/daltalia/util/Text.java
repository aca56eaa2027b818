package ru.daltalia.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Text helpers.
 */
public final class Text {

	/**
	 * Charset name for UTF-8, e.g. for InputStreamReader.
	 */
	public static final String CHARSET_UTF8 = "UTF-8";

	private Text() {
	}

	/**
	 * Tells whether the text is a whole e-mail address, such as "user@example.com".
	 *
	 * @param text the text to check, may be null
	 * @return true for an e-mail address, false for anything else including null and ""
	 */
	public static boolean isEmailValid(CharSequence text) {
		return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

}
