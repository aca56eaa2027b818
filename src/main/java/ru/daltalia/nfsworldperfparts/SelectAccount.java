/*
 * Activity that lists the device's Google accounts whose names contain "@" and saves the tapped
 * one as the preferred account name. The list is rebuilt on every resume, so accounts added
 * through the add-account button appear on return and the saved name is checked again. When
 * started through requestPickAccount, finishing returns the saved account under KEY_ACCOUNT, with
 * RESULT_OK only if an account with that name still exists. AskAccountDialog is a non-cancelable
 * prompt that opens this screen from its positive button and turns off the stored ask-account flag
 * when dismissed.
 */
package ru.daltalia.nfsworldperfparts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.daltalia.adapter.BaseArrayAdapter;
import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.app.BaseListActivity;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

public class SelectAccount
	extends BaseListActivity
{

	private static final String LOG_TAG = SelectAccount.class.getSimpleName();

	/**
	 * Loaded from preferences at application start and cleared when AskAccountDialog is dismissed.
	 */
	public static boolean	isAskAccount		= true;

	public static final String	TYPE_GOOGLE			= "com.google";
	public static final String	AUTH_TOKEN_TYPE		= "ah";
	public static final int		REQUEST_INVALID		= -1;

	public static final String	KEY_REQUEST_CODE	= "requestCode";
	public static final int		REQUEST_ACCOUNT		= 10;

	public static final String KEY_ACCOUNT = "Account";


	/**
	 * Read from the launching intent; finish returns a result only for REQUEST_ACCOUNT.
	 */
	private int mRequestCode = REQUEST_INVALID;

	private PrefsAdapter mPrefsAdapter = null;

	private BaseArrayAdapter<String> mAdapter = null;
	private ListView mView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		doInit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		usePrefsValues();
	}

	@Override
	protected void onDestroy()
	{
		mPrefsAdapter = null;

		mAdapter = null;
		mView = null;

		super.onDestroy();
	}

	private void doInit()
	{
		mPrefsAdapter = PrefsAdapter.getInstance();
		// A missing extra gives REQUEST_INVALID, as when AskAccountDialog opens this screen
		// directly.
		mRequestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, REQUEST_INVALID);

		setContentView(R.layout.select_account);

		mAdapter = new BaseArrayAdapter<String>(
				this,
				R.layout.list_item_single_choice_activated
		);

		mView = getListView();
		mView.setEmptyView(findViewById(R.id.textViewEmpty));
		mView.setAdapter(mAdapter);
		mView.setTextFilterEnabled(true);
		// Single choice mode lets usePrefsValues mark the saved account as checked.
		mView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		findViewById(R.id.buttonAddAccount).setOnClickListener(this);
	}

	private void initData()
	{
		// Clearing first keeps accounts from being listed twice across resumes.
		mAdapter.clear();
		final AccountManager am = AccountManager.get(NFSWorldPerfParts.getPackageContext());
		for (Account a : am.getAccountsByType(TYPE_GOOGLE))
		{
			if (a.name.contains("@"))
				mAdapter.add(a.name);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void usePrefsValues()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "usePrefsValues() called");

		initData();

		// Runs after initData so that the position refers to the freshly rebuilt list.
		mView.setItemChecked(getItemPosition(), true);
	}

	/**
	 * Returns ListView.INVALID_POSITION when the saved name matches no listed item. A null saved name never matches.
	 */
	private int getItemPosition()
	{
		int i;
		// Linear scan that compares each listed name with the saved name, and the first match
		// wins.
		for (i = 0; i < mAdapter.getCount(); ++i)
		{
			if (mAdapter.getItem(i).equals(mPrefsAdapter.getAccountName()))
				return i;
		}
		return ListView.INVALID_POSITION;
	}

	private void returnAccount()
	{
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "returnAccount() called");
		// Looks up the saved name among the current Google accounts, so a name whose account was
		// removed yields null and RESULT_CANCELED. The extra is added even when the account is
		// null.
		final Account a = getAccount(mPrefsAdapter.getAccountName());
		setResult(
				a != null ? RESULT_OK : RESULT_CANCELED,
				new Intent().putExtra(KEY_ACCOUNT, a)
		);
	}

	@Override
	public void onListItemClickAction(ListView l, View v, int position, long id)
	{
		setIsPendingAction(true);
		l.setItemChecked(position, true);

		final String item = mAdapter.getItem(position);
		// The name must be saved before finish, because finish reads it back through returnAccount
		// to build the result.
		mPrefsAdapter.setAccountName(item)
						.setValues();
		finish();
	}

	@Override
	public void onClickAction(View v)
	{
		switch (v.getId())
		{
			case R.id.buttonAddAccount:
			{
				setIsPendingAction(true);
				final AccountManager am = AccountManager.get(NFSWorldPerfParts.getPackageContext());
				// Starts the system flow for adding a Google account from this activity. The new
				// account appears when onResume rebuilds the list.
				am.addAccount(TYPE_GOOGLE, AUTH_TOKEN_TYPE, null, null, this, null, null);
				break;
			}
		}
	}

	@Override
	public void finish()
	{
		// Setting the result here, before super.finish, covers list taps and any other close that
		// goes through finish.
		if (mRequestCode == REQUEST_ACCOUNT)returnAccount();
		super.finish();
	}

	private static Intent requestPickAccount()
	{
		return new Intent(NFSWorldPerfParts.getPackageContext(), SelectAccount.class)
						.putExtra(KEY_REQUEST_CODE, REQUEST_ACCOUNT);
	}

	public static void requestPickAccount(Activity activity)
	{
		activity.startActivityForResult(requestPickAccount(), REQUEST_ACCOUNT);
	}

	/**
	 * Fragment variant, so the result is delivered to the fragment's onActivityResult.
	 */
	public static void requestPickAccount(Fragment fragment)
	{
		fragment.startActivityForResult(requestPickAccount(), REQUEST_ACCOUNT);
	}

	public static List<Account> getListAccount()
	{
		return Arrays.asList(AccountManager
					.get(NFSWorldPerfParts.getPackageContext())
					.getAccountsByType(TYPE_GOOGLE));
	}

	/**
	 * Returns null for a null or empty name, or when no Google account has exactly that name.
	 */
	public static Account getAccount(String accountName)
	{
		if (!TextUtils.isEmpty(accountName))
		{
			for (final Account a : getListAccount())
			{
				if (a.name.equals(accountName))
					return a;
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public static class AskAccountDialog
		extends BaseDialogFragment
	{

		public static final String KEY = AskAccountDialog.class.getSimpleName();

		private View mTitle = null;
		private View mView = null;


		public static BaseDialogFragment newInstance()
		{
			return newDialog();
		}

		/**
		 * setCancelable(false) stops the back key from dismissing the dialog, so it has to be
		 * closed through its own buttons.
		 */
		public static AskAccountDialog newDialog()
		{
			final AskAccountDialog dialog = new AskAccountDialog();
			final Bundle args = new Bundle();
			dialog.setArguments(args);
			dialog.setCancelable(false);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final LayoutInflater inflater =
					LayoutInflater.from(getSherlockActivity());

			// The views are kept in fields because onActivityCreated fills in the title after the
			// dialog is built.
			mTitle = inflater.inflate(R.layout.alert_dialog_title, null);
			mView = inflater.inflate(R.layout.alert_dialog_ask_account, null);
			registerNegativeButton(mView, R.id.buttonAlertDialogCancel);
			registerPositiveButton(mView, R.id.buttonAlertDialogOk);

			return new AlertDialog.Builder(inflater.getContext())
								.setCustomTitle(mTitle)
								.setView(mView)
								.create();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			final TextView tvTitle = (TextView) mTitle.findViewById(
					R.id.textViewAlertDialogTitle);
			tvTitle.setText(R.string.select_account_name);
			tvTitle.setSelected(true);
		}

		@Override
		public void onDestroyView()
		{
			super.onDestroyView();
			mTitle = null;
			mView = null;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Any dismissal, through either button, turns the prompt off both in memory and in
			// preferences.
			isAskAccount = false;
			PrefsAdapter.setIsAskAccount(false);

			super.onDismiss(dialog);
		}

		@Override
		public void onPositiveClick(View v)
		{
			super.onPositiveClick(v);

			// Opens the account list without a request code, so the screen saves the choice but
			// returns no result.
			getSherlockActivity().startActivity(
					new Intent(
							NFSWorldPerfParts.getPackageContext(),
							SelectAccount.class
					)
			);
		}
	}
}
