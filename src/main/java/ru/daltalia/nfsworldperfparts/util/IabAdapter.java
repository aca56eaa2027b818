/*
 * Wraps one IabHelper for in-app billing: it sets the helper up for a chosen account, queries the
 * store inventory, launches purchases and consumes consumable items. initIabHelper must run first,
 * and its asynchronous setup sets mIsInitialized. refreshStoreProductList, purchaseProduct and
 * consumePurchase do nothing until that flag is true. Each purchase carries the account name as a
 * Base64 developer payload, and verifyPurchase accepts it only when the payload decodes to the
 * current account or another listed account. StoreProduct maps each product to a SKU prefixed with
 * the package name and marks the donations as consumable.
 */
package ru.daltalia.nfsworldperfparts.util;

import android.accounts.Account;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.EncodingUtils;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.SelectAccount;
import ru.daltalia.util.Base64;
import ru.daltalia.util.Base64DecoderException;
import ru.daltalia.util.iab.IabHelper;
import ru.daltalia.util.iab.IabHelper.OnConsumeFinishedListener;
import ru.daltalia.util.iab.IabHelper.OnIabPurchaseFinishedListener;
import ru.daltalia.util.iab.IabHelper.OnIabSetupFinishedListener;
import ru.daltalia.util.iab.IabHelper.OnQueryInventoryFinishedListener;
import ru.daltalia.util.iab.IabResult;
import ru.daltalia.util.iab.Inventory;
import ru.daltalia.util.iab.model.Purchase;

public class IabAdapter {
	
	private static final String		LOG_TAG				  = IabAdapter.class.getSimpleName();
	
	/**
	 * Request code passed to launchPurchaseFlow to identify the purchase result.
	 */
	public static final int			REQUEST_PURCHASE	  = 0;
	
	// parts of the public key, each stored reversed and in reverse order
	private static final String[]	BASE64_ENCODED_PUBLIC_KEY	= new String[] {
			"YOUR_BASE64_ENCODED_PUBLIC_KEY" };
	/**
	 * Package name used as the prefix of every SKU. It is read when the class is initialized, so
	 * the package context must be available by then.
	 */
	private static final String		BASE_SKU			  = NFSWorldPerfParts.getPackageContext().getPackageName();
	
	// fields section
	private Account					mAccount			  = null;
	/**
	 * mIsInitialized is written by the setup callback and read by the billing methods. It is true
	 * only after a successful setup, and releaseIabHelper resets it.
	 */
	private IabHelper				mIabHelper			  = null;
	private boolean					mIsInitialized		  = false;
	private Inventory				mInventory			  = null;
	
	// class holder section
	private static class IabHolder {
		private static final IabAdapter	INSTANCE	= new IabAdapter();
	}
	
	// constructor section
	private IabAdapter() {
	}
	
	// getters/setters section
	public static IabAdapter getInstance() {
		return IabHolder.INSTANCE;
	}
	
	/**
	 * Stores the account even when no setup follows. A new helper is built only for a non-null
	 * account, and only when there is no helper yet or the last setup has not succeeded. A helper
	 * that is already initialized is kept.
	 */
	public synchronized void initIabHelper(Account account) {
		mAccount = account;
		
		if (account != null
				&& (mIabHelper == null || (mIabHelper != null && !mIsInitialized))) {
			// Together with the per-part reversal in getBase64PublicKey, this whole-string
			// reversal gives the array elements as written, joined from last to first. Example:
			// parts "ab" and "cd" become "ba" + "dc" = "badc", and reversing that gives "cdab".
			String base64 = new StringBuilder(EncodingUtils.getString(
					getBase64PublicKey(), "UTF-8")).reverse().toString();
			mIabHelper = new IabHelper(
					NFSWorldPerfParts.getPackageContext(), base64);
			mIabHelper.enableDebugLogging(false);
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mIabHelper.startSetup(new OnIabSetupFinishedListener() {
				
				@Override
				public void onIabSetupFinished(IabResult result) {
					// Runs when setup completes. A successful setup immediately loads the
					// inventory. A failed one leaves mIsInitialized false, so the next
					// initIabHelper call builds a new helper.
					mIsInitialized = result.isSuccess();
					
					if (mIsInitialized) {
						refreshStoreProductList();
					} else {
						Log.w(LOG_TAG, "Problem setting up In-App Billing: "
								+ result);
					}
				}
			});
		}
	}
	
	public IabHelper getIabHelper() {
		return mIabHelper;
	}
	
	/**
	 * Clears the account and disposes the helper, after which every billing method does nothing
	 * until initIabHelper succeeds again. The cached inventory is left as it is.
	 */
	public synchronized void releaseIabHelper() {
		mAccount = null;
		
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}
		
		mIsInitialized = false;
	}
	
	public Inventory getInventory() {
		return mInventory;
	}
	
	public void refreshStoreProductList() {
		if (mIsInitialized) {
			// Queries every product SKU. On success it replaces the cached inventory and passes
			// the premium license purchase to verifyPurchase; that purchase may be null when the
			// license was never bought. A failed query keeps the previous inventory.
			mIabHelper.queryInventoryAsync(true, StoreProduct.getAllSku(),
					new OnQueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(
								IabResult iabResult, Inventory inventory) {
							if (iabResult.isSuccess()) {
								mInventory = inventory;
								
								Purchase purchase = inventory
										.getPurchase(StoreProduct.LICENSE_PREMIUM
												.getSku());
								verifyPurchase(purchase);
							}
						}
					});
		}
	}
	
	/**
	 * Starts the purchase flow from the given activity with REQUEST_PURCHASE as the request code
	 * and needs a non-null mAccount. The developer payload is the account name, UTF-8 encoded and
	 * then Base64 encoded, and verifyPurchase decodes it later.
	 */
	public void purchaseProduct(final Activity activity, String sku) {
		if (mIsInitialized) {
			mIabHelper.launchPurchaseFlow(activity, sku,
					REQUEST_PURCHASE, new OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result,
								Purchase purchase) {
							boolean isSuccess = false;
							
							if (result.isSuccess()) {
								// Only a verified purchase is handled further. Consumable products
								// are consumed right away so they can be bought again, while the
								// license stays owned.
								isSuccess = verifyPurchase(purchase);
								
								if (isSuccess) {
									StoreProduct product = StoreProduct
											.get(purchase.getSku());
									
									if (product != null) {
										if (product.isConsumable()) {
											consumePurchase(purchase);
										} else {
											switch (product) {
											case LICENSE_PREMIUM:
												break;
											}
										}
									}
								}
							}
							
							// A failed store result and a failed payload check are both logged
							// together with the store result.
							if (!isSuccess) {
								Log.w(LOG_TAG, "Error purchasing: " + result);
							}
						}
					},
					Base64.encode(EncodingUtils.getBytes(mAccount.name, "UTF-8")));
		}
	}
	
	/**
	 * Consumes the purchase asynchronously. On success it also removes the item from the cached
	 * inventory, so the item is no longer reported as owned.
	 */
	public void consumePurchase(Purchase purchase) {
		if (mIsInitialized) {
			mIabHelper.consumeAsync(purchase, new OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase,
						IabResult result) {
					if (result.isSuccess()) {
						if (mInventory != null) {
							mInventory.erasePurchase(purchase.getSku());
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns false for a null purchase or for a payload that is not valid Base64. Example: for an
	 * account named "user" the payload is the Base64 form of "user", which decodes back to "user"
	 * and matches mAccount.name. Otherwise each account from SelectAccount.getListAccount is
	 * compared.
	 */
	private boolean verifyPurchase(Purchase purchase) {
		boolean isSuccess = false;
		
		if (purchase != null) {
			String developerPayload = null;
			
			try {
				developerPayload = EncodingUtils
						.getString(Base64
								.decode(EncodingUtils.getBytes(
										purchase.getDeveloperPayload(), "UTF-8")),
								"UTF-8");
			} catch (Base64DecoderException e) {
			}
			
			if (developerPayload != null) {
				isSuccess = developerPayload.equals(mAccount.name);
				
				if (!isSuccess) {
					for (Account item : SelectAccount.getListAccount()) {
						if (developerPayload.equals(item.name)) {
							isSuccess = true;
						}
					}
				}
			}
		}
		
		return isSuccess;
	}
	
	// static section
	public enum StoreProduct {
		LICENSE_PREMIUM("license.premium"),
		DONATION_MINOR("donation.minor", true), DONATION_LESSER(
				"donation.lesser", true), DONATION_GREATER("donation.greater",
				true), DONATION_SUPERIOR("donation.superior", true), DONATION_MAJOR(
				"donation.major", true), DONATION_SUPER("donation.super", true);
		
		private String	mSku		  = null;
		private boolean	mIsConsumable = false;
		
		/**
		 * Builds the full SKU from the package name, a dot and the short name, so
		 * "license.premium" becomes packageName + ".license.premium".
		 */
		private StoreProduct(String sku, boolean isConsumable) {
			this.mSku = new StringBuilder(BASE_SKU).append(".").append(sku)
					.toString();
			this.mIsConsumable = isConsumable;
		}
		
		private StoreProduct(String sku) {
			this(sku, false);
		}
		
		public String getSku() {
			return this.mSku;
		}
		
		public boolean isConsumable() {
			return this.mIsConsumable;
		}
		
		/**
		 * Linear search over all constants. It returns null for an unknown SKU and also for null,
		 * because equals(null) is false for every stored SKU.
		 */
		public static StoreProduct get(final String sku) {
			StoreProduct resultProduct = null;
			
			for (StoreProduct item : StoreProduct.values()) {
				if (item.getSku().equals(sku)) {
					resultProduct = item;
					break;
				}
			}
			
			return resultProduct;
		}
		
		public static List<StoreProduct> getAll() {
			return Arrays.asList(StoreProduct.values());
		}
		
		/**
		 * Returns a new list holding every SKU in declaration order. The null result occurs only
		 * for an enum without constants.
		 */
		public static List<String> getAllSku() {
			List<String> sku = null;
			
			if (StoreProduct.values().length != 0) {
				sku = new ArrayList<String>();
				
				for (StoreProduct item : StoreProduct.values()) {
					sku.add(item.getSku());
				}
			}
			
			return sku;
		}
	}
	
	/**
	 * Reverses each stored part and concatenates the results in array order, returning UTF-8 bytes
	 * that initIabHelper turns back into a string.
	 */
	private static byte[] getBase64PublicKey() {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (int i = 0; i < BASE64_ENCODED_PUBLIC_KEY.length; i++) {
			stringBuilder.append(TextUtils.getReverse(BASE64_ENCODED_PUBLIC_KEY[i],
					0, BASE64_ENCODED_PUBLIC_KEY[i].length()));
		}
		
		return EncodingUtils.getBytes(stringBuilder.toString(), "UTF-8");
	}
}
