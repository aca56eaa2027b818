package ru.daltalia.nfsworldperfparts;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import ru.daltalia.app.BaseActivity;

/**
 * Shows the app's name, version name and code and build date, with a button to the donation
 * screen.
 */
public class About extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doInit();
	}

	private void doInit() {
		setTitle(R.string.about_title);
		setContentView(R.layout.about);

		((TextView)findViewById(R.id.textViewAboutName)).setText(R.string.app_name);
		((TextView)findViewById(R.id.textViewAboutVersion)).setText(getVersion());
		((TextView)findViewById(R.id.textViewAboutBuildDate)).setText(getString(R.string.about_build_date, getBuildDate()));

		findViewById(R.id.buttonAboutDonate).setOnClickListener(this);
	}

	/**
	 * Version name and code, e.g. "Version 1.11 (11)", or "N/A" when the package info is missing.
	 */
	@SuppressWarnings("deprecation")
	private String getVersion() {
		final PackageInfo pi = NFSWorldPerfParts.getPackageInfo();
		return (pi == null) ? getString(R.string.about_not_available) : getString(R.string.about_version, pi.versionName, pi.versionCode);
	}

	/**
	 * Build date in the device's date and time format, or "N/A" when the time stamp is -1.
	 */
	private String getBuildDate() {
		final long time = NFSWorldPerfParts.getBuildTimeStamp();
		return (time == -1) ? getString(R.string.about_not_available) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
	}

	@Override
	public void onClickAction(View view) {
		// The guard is raised first; a view other than the donation button clears it again.
		setIsPendingAction(true);
		switch (view.getId()) {
			case R.id.buttonAboutDonate:
				NFSWorldPerfParts.switchToState(this, NFSWorldPerfParts.State.STORE);
				break;
			default:
				setIsPendingAction(false);
				break;
		}
	}

}
