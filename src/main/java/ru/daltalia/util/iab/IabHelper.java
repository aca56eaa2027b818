/*
 * Client of the store's in-app billing service, which it reaches through a bound service.
 * startSetup() binds and sets mService once the connection arrives. queryInventoryAsync(),
 * launchPurchaseFlow() and consumeAsync() call mService without a null check, so setup must have
 * connected before any of them runs. launchPurchaseFlow() leaves a request code and a listener
 * behind, and handleActivityResult() matches the activity result against them and then clears
 * them. Worker threads never call listeners directly; they post to mHandler. dispose() unbinds and
 * drops the service, the connection and any pending purchase listener.
 */
package ru.daltalia.util.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.daltalia.util.iab.model.Product;
import ru.daltalia.util.iab.model.Purchase;

/**
 * Client of the store's in-app billing service (version 3): binds to it, reads the inventory,
 * starts a purchase flow and consumes purchases. Asynchronous calls answer on the main thread.
 */
public class IabHelper {

	private static final String	LOG_TAG							= IabHelper.class.getSimpleName();

	/**
	 * Non-negative codes come from the service's answers; the negative IABHELPER_ codes are the
	 * helper's own, for a remote exception or an answer whose JSON cannot be parsed.
	 */
	public static final int		BILLING_RESPONSE_RESULT_OK		= 0;
	public static final int		BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int		BILLING_RESPONSE_RESULT_ERROR	= 6;
	public static final int		IABHELPER_REMOTE_EXCEPTION		= -1001;
	public static final int		IABHELPER_BAD_RESPONSE			= -1002;

	public static final String	ITEM_TYPE_INAPP					= "inapp";

	public static final String	SERVICE_ACTION					= "com.android.vending.billing.InAppBillingService.BIND";
	public static final String	SERVICE_PACKAGE					= "com.android.vending";

	/**
	 * Keys of the Bundles and Intent extras that the service returns or expects.
	 */
	public static final String	RESPONSE_CODE					= "RESPONSE_CODE";
	public static final String	RESPONSE_GET_SKU_DETAILS_LIST	= "DETAILS_LIST";
	public static final String	RESPONSE_BUY_INTENT				= "BUY_INTENT";
	public static final String	RESPONSE_INAPP_PURCHASE_DATA	= "INAPP_PURCHASE_DATA";
	public static final String	RESPONSE_INAPP_SIGNATURE		= "INAPP_DATA_SIGNATURE";
	public static final String	RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String	RESPONSE_INAPP_SIGNATURE_LIST	= "INAPP_DATA_SIGNATURE_LIST";
	public static final String	INAPP_CONTINUATION_TOKEN		= "INAPP_CONTINUATION_TOKEN";
	public static final String	GET_SKU_DETAILS_ITEM_LIST		= "ITEM_ID_LIST";

	private static final int	API_VERSION						= 3;

	/**
	 * The application context, taken in the constructor, so the binding and package-name lookups
	 * do not hold on to the caller's activity.
	 */
	private final Context		mContext;
	private final String		mSignatureBase64;
	/**
	 * Bound to the main looper, so results computed on worker threads reach their listeners on the
	 * main thread.
	 */
	private final Handler		mHandler						= new Handler(Looper.getMainLooper());
	private boolean				mIsDebugLog						= false;
	/**
	 * Set in onServiceConnected() and cleared on disconnect and in dispose(); null until setup
	 * connects.
	 */
	private IInAppBillingService mService						= null;
	private ServiceConnection	mServiceConnection				= null;

	/**
	 * State of the single pending purchase flow, written by launchPurchaseFlow() and read and
	 * cleared by handleActivityResult(); a second launch overwrites the first.
	 */
	private int					mRequestCode					= 0;
	private OnIabPurchaseFinishedListener mPurchaseListener		= null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean isDebugLog) {
		mIsDebugLog = isDebugLog;
	}

	private void logDebug(String message) {
		if (mIsDebugLog) {
			Log.d(LOG_TAG, message);
		}
	}

	/**
	 * Binds to the billing service; the listener hears whether billing of in-app items is there.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so that dispose() can unbind with the same connection object.
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Asks whether "inapp" items are supported at API version 3; a remote
					// exception becomes -1001, which the listener sees as unsupported.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing v3 is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		final Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		boolean isBound = false;
		try {
			// A SecurityException is logged and treated like a failed bind.
			isBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			Log.w(LOG_TAG, "bindService >> " + e.toString());
		}
		// On a failed bind the connection is dropped, so dispose() will not unbind it, and the
		// listener is answered at once with code 3.
		if (!isBound) {
			mServiceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Only a successful bind leaves a connection here, so unbinding is skipped after a failed
		// or repeated dispose.
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
		}
		mServiceConnection = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases and, if asked, the details of the given products, off the main
	 * thread.
	 */
	public void queryInventoryAsync(final boolean isQuerySkuDetails, final List<String> moreSkus,
			final OnQueryInventoryFinishedListener listener) {
		// Each query runs on its own new thread because the service calls block.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// Product details are fetched only after owned purchases were read
					// successfully, and only when the flag is set and a list was given; otherwise
					// the inventory holds purchases only.
					if (result.isSuccess() && isQuerySkuDetails && moreSkus != null) {
						result = querySkuDetails(inventory, moreSkus);
					}
				}
				catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The inventory is passed even on failure and may then be partly filled.
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		// Owned purchases come in pages; each answer may carry a continuation token for the next
		// call, and a null token ends the loop. For example, two pages mean two getPurchases()
		// calls, the second passing the first page's token.
		do {
			final Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			final int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			final ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			final ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The purchase data and signature lists are paired by index.
			for (int i = 0; i < dataList.size(); ++i) {
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		final Bundle query = new Bundle();
		// Copied into an ArrayList because Bundle stores only ArrayList for string lists.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		final Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		final int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// Each JSON string becomes one Product; a parse error escapes to queryInventoryAsync(),
		// which reports -1002.
		for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inventory.addProduct(new Product(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the store's purchase screen; its answer comes back through
	 * {@link #handleActivityResult(int, int, Intent)}.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			final Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			final int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// The request code and listener are stored only once a buy intent exists, before
				// the store screen starts.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		}
		catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent.");
		}
		// Every failure path ends here and answers synchronously with a null purchase, leaving no
		// pending flow.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * @return true, if the result belonged to the purchase flow and was handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no flow is pending, return false so
		// the activity can handle them itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated result with the same code returns false.
		mPurchaseListener = null;

		// Any activity result other than OK, or missing data, is reported as a user cancel (1).
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
			return true;
		}
		// A missing response code counts as OK.
		final int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			// An OK answer without purchase data becomes error 6; any other code is passed on
			// unchanged, for example 7 stays 7.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
					? BILLING_RESPONSE_RESULT_ERROR : response, "Problem purchasing item."), null);
			return true;
		}
		try {
			// The signature extra may be absent, in which case null is passed.
			final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int response;
				try {
					// A purchase is consumed by its token, not its sku.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

}
