/*
 * One shared helper for Samsung's in-app purchase package. Callers check that the package is
 * installed and serves the service, or send the user to install it, then call bindIapService. Once
 * the bind listener reports success, safeInitIap, safeGetItemList and verifyPurchaseResult call
 * the bound IAPConnector and report through the listeners set beforehand. The account and payment
 * screens are separate activities started for result, so their answers reach the caller's
 * onActivityResult; the purchase answer is then checked with verifyPurchaseResult. Errors close
 * any progress dialog and show an OK dialog.
 */
package com.allatra.payments.plasma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.allatra.R;
import com.allatra.helper.Localization;
import com.sec.android.iap.IAPConnector;

import java.util.ArrayList;

/**
 * Talks to Samsung's in-app purchase package (IAP 2): its account and payment screens (results come back to the
 * calling activity's onActivityResult) and its service (item lists, init, purchase verification).
 */
public class SamsungIapHelper {
	public static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	public static final String IAP_SERVICE_ACTION = "com.sec.android.iap.service.iapService";
	private static final String ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
	private static final String PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";
	/**
	 * Request code for the account screen; the payment screen takes the caller's code, so
	 * onActivityResult tells the two apart by it.
	 */
	private static final int REQUEST_CODE_IS_ACCOUNT_CERTIFICATION = 2;
	/**
	 * 0 is success. -1 is also the default when a result Bundle lacks STATUS_CODE, so a missing
	 * status reads as failure.
	 */
	private static final int IAP_ERROR_NONE = 0;
	private static final int IAP_ERROR_SERVICE_BIND = -1;

	private static final String KEY_STATUS_CODE = "STATUS_CODE";
	private static final String KEY_ERROR_STRING = "ERROR_STRING";
	private static final String KEY_RESULT_LIST = "RESULT_LIST";
	private static final String KEY_ITEM_ID = "ITEM_ID";
	private static final String KEY_ITEM_GROUP_ID = "ITEM_GROUP_ID";
	private static final String KEY_THIRD_PARTY_NAME = "THIRD_PARTY_NAME";

	/**
	 * One helper per process. Every getInstance call overwrites its context and mode, so the last
	 * caller's mode applies to all later service calls.
	 */
	private static SamsungIapHelper sInstance = null;

	private Context mContext;
	private int mMode;
	private IAPConnector mIapConnector = null;
	private ServiceConnection mServiceConnection = null;
	private ProgressDialog mProgressDialog = null;

	private OnInitIapListener mOnInitIapListener = null;
	private OnGetItemListListener mOnGetItemListListener = null;
	private OnPurchaseListener mOnPurchaseListener = null;

	public interface OnInitIapListener {
		void onSucceedInitIap();
	}

	public interface OnGetItemListListener {
		void onSucceedGetItemList(ArrayList<ItemVO> itemList);
	}

	public interface OnPurchaseListener {
		void onPurchaseFinished(boolean isPaymentSucceed);
	}

	public interface OnIapBindListener {
		void onBindIapFinished(int result);
	}

	private SamsungIapHelper() {
	}

	public static SamsungIapHelper getInstance(Context context, int mode) {
		if (sInstance == null) {
			sInstance = new SamsungIapHelper();
		}
		// Only the application context is kept, so the singleton holds no activity; screens and
		// dialogs get their activity per call.
		sInstance.mContext = context.getApplicationContext();
		sInstance.mMode = mode;
		return sInstance;
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
		mOnInitIapListener = listener;
	}

	public void setOnGetItemListListener(OnGetItemListListener listener) {
		mOnGetItemListListener = listener;
	}

	public void setOnPurchaseListener(OnPurchaseListener listener) {
		mOnPurchaseListener = listener;
	}

	public boolean isInstalledIapPackage(Context context) {
		try {
			// NameNotFoundException here means the package is not installed.
			context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The installed IAP package is usable when it serves the IAP 2 service. */
	public boolean isValidIapPackage(Context context) {
		Intent intent = new Intent(IAP_SERVICE_ACTION).setPackage(IAP_PACKAGE_NAME);
		return context.getPackageManager().resolveService(intent, 0) != null;
	}

	public void installIapPackage(Activity activity) {
		// Opens the store's product page; when nothing handles that scheme, the exception text is
		// shown in a dialog.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showIapDialog(activity, Localization.getLocalizedText(activity, "InAppPurchase"), e.toString(), true, null);
		}
	}

	public void startAccountActivity(Activity activity) {
		Intent intent = new Intent().setComponent(new ComponentName(IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY));
		try {
			activity.startActivityForResult(intent, REQUEST_CODE_IS_ACCOUNT_CERTIFICATION);
		} catch (ActivityNotFoundException e) {
			// Of the three screen starts, only this failure also closes the progress dialog.
			dismissProgressDialog();
			showIapDialog(activity, Localization.getLocalizedText(activity, "InAppPurchase"), e.toString(), true, null);
		}
	}

	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
		Intent intent = new Intent().setComponent(new ComponentName(IAP_PACKAGE_NAME, PAYMENT_ACTIVITY));
		// Tells the payment screen the calling app, by package name, and the item group and item.
		intent.putExtra(KEY_THIRD_PARTY_NAME, mContext.getPackageName());
		intent.putExtra(KEY_ITEM_GROUP_ID, itemGroupId);
		intent.putExtra(KEY_ITEM_ID, itemId);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showIapDialog(activity, Localization.getLocalizedText(activity, "InAppPurchase"), e.toString(), true, null);
		}
	}

	public void bindIapService(final OnIapBindListener listener) {
		// Unbinding first means a repeated call never leaves an earlier connection bound, and the
		// old connector is dropped.
		unbindIapService();
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mIapConnector = IAPConnector.Stub.asInterface(service);
				// The listener gets IAP_ERROR_NONE only when a connector was obtained.
				listener.onBindIapFinished(mIapConnector != null ? IAP_ERROR_NONE : IAP_ERROR_SERVICE_BIND);
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls through the null connector throw, and the catch blocks
				// of the callers turn that into an error dialog or a false result.
				mIapConnector = null;
			}
		};
		Intent intent = new Intent(IAP_SERVICE_ACTION).setPackage(IAP_PACKAGE_NAME);
		boolean bound = false;
		try {
			bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("AppPurchase", "IAP service bind refused", e);
		}
		// When the bind fails or is refused, the listener is told at once and the connection is
		// dropped, so no unbind is attempted later.
		if (!bound) {
			mServiceConnection = null;
			listener.onBindIapFinished(IAP_ERROR_SERVICE_BIND);
		}
	}

	private void unbindIapService() {
		if (mServiceConnection != null) {
			try {
				// Unbinding a connection that is no longer registered throws
				// IllegalArgumentException, which is only logged.
				mContext.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
				Log.d("AppPurchase", "IAP service was not bound");
			}
		}
		mServiceConnection = null;
		mIapConnector = null;
	}

	public void safeInitIap(Activity activity) {
		try {
			// Uses the mode from the last getInstance call. Any exception, including a null
			// connector before the bind completes, shows as an error dialog.
			Bundle result = mIapConnector.init(mMode);
			if (result.getInt(KEY_STATUS_CODE, IAP_ERROR_SERVICE_BIND) == IAP_ERROR_NONE) {
				if (mOnInitIapListener != null) {
					mOnInitIapListener.onSucceedInitIap();
				}
				return;
			}
			showError(activity, result.getString(KEY_ERROR_STRING));
		} catch (Exception e) {
			showError(activity, e.toString());
		}
	}

	public void safeGetItemList(Activity activity, String itemGroupId, int startNum, int endNum, String itemType) {
		try {
			// startNum and endNum are passed through unchanged. A missing result list gives the
			// listener an empty list, not an error.
			Bundle result = mIapConnector.getItemList(mMode, mContext.getPackageName(), itemGroupId, startNum, endNum,
					itemType);
			if (result.getInt(KEY_STATUS_CODE, IAP_ERROR_SERVICE_BIND) != IAP_ERROR_NONE) {
				showError(activity, result.getString(KEY_ERROR_STRING));
				return;
			}
			ArrayList<ItemVO> itemList = new ArrayList<ItemVO>();
			ArrayList<String> rows = result.getStringArrayList(KEY_RESULT_LIST);
			if (rows != null) {
				for (String row : rows) {
					itemList.add(new ItemVO(row));
				}
			}
			if (mOnGetItemListListener != null) {
				mOnGetItemListListener.onSucceedGetItemList(itemList);
			}
		} catch (Exception e) {
			showError(activity, e.toString());
		}
	}

	/** Asks the IAP service whether the purchase was paid for this item, and tells the purchase listener. */
	public void verifyPurchaseResult(Activity activity, PurchaseVO purchaseVO) {
		// verified stays false on any exception, so the listener always gets one call, and false
		// covers both a refused purchase and a failed check.
		boolean verified = false;
		try {
			Bundle result = mIapConnector.verifyPurchase(mContext.getPackageName(), purchaseVO.getPurchaseId());
			// Both must hold. Example: a purchase of item "A" answered with ITEM_ID "B" is
			// reported false even with status 0. getItemId is never null, so equals cannot throw
			// here.
			verified = result.getInt(KEY_STATUS_CODE, IAP_ERROR_SERVICE_BIND) == IAP_ERROR_NONE
					&& purchaseVO.getItemId().equals(result.getString(KEY_ITEM_ID));
			if (!verified) {
				Log.i("AppPurchase", "purchase not verified: " + result.getString(KEY_ERROR_STRING));
			}
		} catch (Exception e) {
			Log.e("AppPurchase", "purchase verification failed", e);
		}
		if (mOnPurchaseListener != null) {
			mOnPurchaseListener.onPurchaseFinished(verified);
		}
	}

	public void showProgressDialog(Context context) {
		// Dismissing first keeps at most one progress dialog open.
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(context, context.getString(R.string.title_progress),
				context.getString(R.string.dialog_loading), true);
	}

	public void dismissProgressDialog() {
		// Dismissing can throw once the dialog's window is gone; that is caught and the reference
		// is dropped anyway.
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mProgressDialog = null;
	}

	/** A message with an OK button that runs onOk (if any); a non-cancelable one can only be closed with OK. */
	public void showIapDialog(Activity activity, String title, String message, boolean cancelable, final Runnable onOk) {
		// cancelable goes to setCancelable; every call in this class passes true and no onOk.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onOk != null) {
							onOk.run();
						}
					}
				})
				.show();
	}

	private void showError(Activity activity, String message) {
		// The progress dialog is closed first, so it never stays open under the error dialog.
		dismissProgressDialog();
		showIapDialog(activity, Localization.getLocalizedText(activity, "InAppPurchase"), message, true, null);
	}
}
