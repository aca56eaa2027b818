/*
 * Checked exception, with or without a message, adding nothing beyond Exception itself.
 */
package ru.daltalia.util;

public class Base64DecoderException extends Exception {

	private static final long	serialVersionUID	= -3788655113865231998L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}

}
