// Stand-in for the store's in-app billing service (version 3) and its purchase screen, which can't
// be had here: it answers unpaid (billing supported, the products' details, nothing owned, every
// purchase cancelled); only a test's own call to setPaid makes it sell donations.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingService extends Service {

	private static final int			BILLING_OK			= 0;
	private static final int			BILLING_ITEM_NOT_OWNED	= 8;

	private static final String			EXTRA_SKU			= "sku";
	private static final String			EXTRA_PAYLOAD		= "developerPayload";

	private static boolean				sIsPaid				= false;
	private static int					sOrders				= 0;
	private static final Map<String, String>	sOwned		= new LinkedHashMap<String, String>();
	private static final List<String>	sConsumed			= new ArrayList<String>();

	/**
	 * For tests only: true makes the purchase screen sell donations, false (the start) refuses
	 * every purchase and forgets what was sold.
	 */
	public static synchronized void setPaid(boolean isPaid) {
		sIsPaid = isPaid;
		sOwned.clear();
		sConsumed.clear();
	}

	/**
	 * @return the purchase data of the consumed purchases, in order
	 */
	public static synchronized List<String> getConsumed() {
		return new ArrayList<String>(sConsumed);
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return BILLING_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			final ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type
						+ "\",\"price\":\"$1.00\",\"title\":\"" + sku + "\",\"description\":\"\"}");
			}
			final Bundle bundle = response(BILLING_OK);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			final Intent intent = new Intent(BillingService.this, BuyActivity.class)
					.putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload);
			final Bundle bundle = response(BILLING_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			final Bundle bundle = response(BILLING_OK);
			synchronized (BillingService.class) {
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sOwned.values()));
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
						new ArrayList<String>(Collections.nCopies(sOwned.size(), "")));
			}
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingService.class) {
				final String purchase = sOwned.remove(purchaseToken);
				if (purchase == null) {
					return BILLING_ITEM_NOT_OWNED;
				}
				sConsumed.add(purchase);
				return BILLING_OK;
			}
		}
	};

	private static Bundle response(int code) {
		final Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The store's purchase screen: cancelled by the user, unless a test made the store sell and
	 * the product is a donation (the licence is never sold).
	 */
	public static class BuyActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final String sku = getIntent().getStringExtra(EXTRA_SKU);
			synchronized (BillingService.class) {
				if (!sIsPaid || !sku.contains(".donation.")) {
					setResult(RESULT_CANCELED);
				}
				else {
					final String token = "token." + (++sOrders);
					final JSONObject purchase = new JSONObject();
					try {
						purchase.put("orderId", "order." + sOrders).put("packageName", getPackageName())
								.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
								.put("purchaseState", 0)
								.put("developerPayload", getIntent().getStringExtra(EXTRA_PAYLOAD))
								.put("purchaseToken", token);
					}
					catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					sOwned.put(token, purchase.toString());
					setResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", BILLING_OK)
							.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
							.putExtra("INAPP_DATA_SIGNATURE", ""));
				}
			}
			finish();
		}

	}

}
