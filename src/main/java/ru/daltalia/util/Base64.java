package ru.daltalia.util;

/**
 * Base64 with the standard alphabet (RFC 4648, with '=' padding). Encoded text has no line
 * breaks. Built on android.util.Base64, which exists on every API level the app supports.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes bytes to Base64 text without line breaks.
	 *
	 * @param source the bytes to encode
	 * @return the Base64 text
	 */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text. Line breaks, whitespace and other characters outside the alphabet
	 * are skipped.
	 *
	 * @param source the Base64 text as bytes
	 * @return the decoded bytes
	 * @throws Base64DecoderException if source is null or is not valid Base64
	 */
	public static byte[] decode(byte[] source) throws Base64DecoderException {
		if (source == null) {
			throw new Base64DecoderException("Nothing to decode");
		}

		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 input: " + e.getMessage());
		}
	}

}
