package ru.daltalia.nfsworldperfparts.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.android.vending.licensing.LicenseChecker;

import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;

/**
 * Licence state of the app and the ad banner of the free version. The licence is checked once per
 * process; until it is granted the app is free and every screen shows the banner.
 */
public class AdMob {

	private static final String		AD_UNIT_ID			= "YOUR_AD_UNIT_ID";

	private static final String		AD_VIEW_TAG			= AdMob.class.getName();

	// packages that block ads
	private static final String[]	AD_FREE_PACKAGES	= new String[] {
			"org.adaway",
			"org.adblockplus.android",
			"de.ub0r.android.adBlock",
			"com.bigtincan.android.adfree" };

	/**
	 * Number of full reloads Main still owes to a licence state change.
	 */
	public static volatile int		pendingLic			= 0;

	private static volatile boolean	sIsAsyncLic			= false;

	private static volatile boolean	sIsFree				= true;

	public static synchronized void checkLisenceAsync() {
		if (sIsAsyncLic) {
			return;
		}
		sIsAsyncLic = true;
		new LicenseChecker(NFSWorldPerfParts.getPackageContext())
				.checkAccess(new LicenseChecker.Callback() {

					@Override
					public void allow() {
						setIsFree(false);
					}

					@Override
					public void dontAllow() {
						setIsFree(true);
					}
				});
	}

	private static synchronized void setIsFree(boolean isFree) {
		if (sIsFree != isFree) {
			sIsFree = isFree;
			++pendingLic;
		}
		sIsAsyncLic = false;
		// wakes Main's load waiting for the check
		AdMob.class.notifyAll();
	}

	public static boolean isAsyncLic() {
		return sIsAsyncLic;
	}

	public static boolean isFree() {
		return sIsFree;
	}

	/**
	 * @return true, if a package that blocks ads is installed
	 */
	public static boolean checkAdFreePackage() {
		final PackageManager pm = NFSWorldPerfParts.getPackageContext().getPackageManager();
		for (String packageName : AD_FREE_PACKAGES) {
			try {
				pm.getPackageInfo(packageName, 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}

	/**
	 * Puts the banner at the bottom of the activity's content while the app is free.
	 */
	public static void initLicense(Activity activity) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (!sIsFree || content == null || content.findViewWithTag(AD_VIEW_TAG) != null) {
			return;
		}
		final AdView adView = new AdView(activity, AD_UNIT_ID);
		adView.setTag(AD_VIEW_TAG);
		content.addView(adView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		adView.loadAd();
	}

	public static void removeAdView(Activity activity) {
		final View adView = activity.getWindow().getDecorView().findViewWithTag(AD_VIEW_TAG);
		if (adView != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
	}

	public static void destroyAdView(Activity activity) {
		final View adView = activity.getWindow().getDecorView().findViewWithTag(AD_VIEW_TAG);
		if (adView != null) {
			((AdView) adView).destroy();
			((ViewGroup) adView.getParent()).removeView(adView);
		}
	}

	/**
	 * Told instead of loading, when the free version runs beside a package that blocks ads.
	 */
	public static class AdMobDialog extends BaseDialogFragment {

		public static final String	KEY		= AdMobDialog.class.getSimpleName();

		private View				mTitle	= null;

		public AdMobDialog() {
			super();
		}

		public static BaseDialogFragment newInstance() {
			AdMobDialog fragment = new AdMobDialog();
			fragment.setArguments(new Bundle());
			fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());

			mTitle = inflater.inflate(R.layout.alert_dialog_title, null);
			View view = inflater.inflate(R.layout.alert_dialog_ad_free, null);

			registerNeutralButton(view, R.id.buttonAlertDialogClose);

			return new AlertDialog.Builder(inflater.getContext())
					.setCustomTitle(mTitle)
					.setView(view)
					.create();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			TextView textViewTitle = (TextView) mTitle.findViewById(R.id.textViewAlertDialogTitle);
			textViewTitle.setText(R.string.ad_free_title);
			textViewTitle.setSelected(true);
		}

		@Override
		public void onNeutralClick(View view) {
			super.onNeutralClick(view);

			NFSWorldPerfParts.exit(getSherlockActivity());
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mTitle = null;
		}

	}

}
