package ru.daltalia.util.iab;

/**
 * Outcome of an in-app billing call: the service's response code and a message.
 */
public class IabResult {

	private final int		mResponse;
	private final String	mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}

}
