/*
 * Runs the page's purchase call for each vendor number given in the order's Vendor.venderId and
 * reads Result from resultCallback 7. Each vendor is tried first with its paid flag off and then
 * on. Some vendors answer at once. Others answer through a screen started for a result, which
 * answer builds and hands back, or from other threads, which args waits for. The paid flags and
 * the allatra.host property are static, so tearDown resets them after each test; otherwise one
 * test's payment would carry into the next.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.alipay.sdk.app.PayTask;
import com.allatra.SettingsActivity;
import com.allatra.helper.Localization;
import com.allatra.payments.plasma.SamsungIapHelper;
import com.android.billingclient.api.BillingClient;
import com.chinamobile.billing.SmsBilling;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.sec.android.iap.IAPService;
import com.sec.android.iap.activity.AccountActivity;
import com.sec.android.iap.activity.PaymentMethodListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.contentserver.ContentServer;
import standin.linepay.LinePayServer;

/** The page's purchase and getProductInfo calls for each vendor, answered through NativeBridge.resultForCallback. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsAPITest {
	private final Page page = Page.local(Page.EMPTY);

	@After
	public void tearDown() {
		BillingClient.setPaidForTest(false);
		PayPal.setPaidForTest(false);
		PayTask.setPaidForTest(false);
		SmsBilling.setChargedForTest(false);
		IAPService.setPaidForTest(false);
		LinePayServer.setPaidForTest(false);
		System.clearProperty("allatra.host");
	}

	/**
	 * Only venderId changes between orders; resultCallback 7 is where every answer is read.
	 */
	private static String order(int vendor) {
		return "{resultCallback:7,orderId:'order-1',packageId:'pkg-1',Name:'Lessons',Description:'All lessons',"
				+ "packagePhotoUrl:'http://img.example/pkg-1.png',PaymentType:{ValidityPeriod:{durationHours:'720',"
				+ "Vendor:{venderId:" + vendor + ",itemId:'item-1',itemGroupId:'group-1',currency:'USD',displayAmount:'USD4.99'}}}}";
	}

	private void purchase(int vendor) {
		// Clears the last URL first, so an earlier answer on callback 7 cannot pass for this
		// purchase's.
		page.webView.loadUrl("about:blank");
		page.js.purchase(order(vendor));
		// Runs what purchase posted to the main looper, so that a started screen can be found by
		// answer.
		Page.idle();
	}

	/** The result the page is called back with (waits for answers that come from other threads). */
	private JSONObject result() throws Exception {
		return page.args(7).getJSONObject(0);
	}

	private JSONObject pay(int vendor) throws Exception {
		purchase(vendor);
		return result();
	}

	/** Runs the screen the app started for a result, as the system would, and hands its result back. */
	private void answer(Class<? extends Activity> screen) {
		// Takes the oldest screen started for a result, so the calls must follow the order the app
		// starts them, as in samsungPlasma's two screens.
		ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		// Only create is run; the result read next is whatever the screen had set by then.
		Activity done = Robolectric.buildActivity(screen, new Intent(started.intent)).create().get();
		// Hands the result to the app as the system would, matched to the intent that started the
		// screen.
		shadowOf(page.activity).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Page.idle();
	}

	/**
	 * Makes the package manager report that package, at that versionCode, as installed.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(page.activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void googlePlay() throws Exception {
		// Vendor 10 fails until BillingClient's paid flag is set.
		assertEquals("Fail", pay(10).getString("Result"));
		BillingClient.setPaidForTest(true);
		assertEquals("Success", pay(10).getString("Result"));
	}

	@Test
	public void payPal() throws Exception {
		purchase(11);
		// Vendor 11 answers only after the PayPalActivity it started has returned its result.
		answer(PayPalActivity.class);
		assertEquals("Fail", result().getString("Result"));
		PayPal.setPaidForTest(true);
		purchase(11);
		answer(PayPalActivity.class);
		assertEquals("Success", result().getString("Result"));
	}

	@Test
	public void aliPay() throws Exception {
		assertEquals("Fail", pay(2).getString("Result"));
		PayTask.setPaidForTest(true);
		JSONObject result = pay(2);
		assertEquals("Success", result.getString("Result"));
		// Vendor 2's success carries notifyServer false, where vendor 13 carries sendMobile and
		// vendor 14 checkOrderStatus.
		assertFalse(result.getBoolean("notifyServer"));
	}

	@Test
	public void chinaMobile() throws Exception {
		PreferenceActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// Vendor 13 reads these phone numbers and timeout from the settings screen's preferences,
		// so they are typed in before paying.
		String[][] typed = { { "cm_payment_target_phone", "10658000" }, { "cm_payment_source_phone", "13800000000" },
				{ "cm_payment_middleware_phone", "10659000" }, { "cm_payment_timeout", "30" } };
		for (String[] pref : typed)
			((EditTextPreference) settings.findPreference(pref[0])).setText(pref[1]);
		assertEquals("Fail", pay(13).getString("Result"));
		SmsBilling.setChargedForTest(true);
		JSONObject result = pay(13);
		assertEquals("Success", result.getString("Result"));
		assertTrue(result.getBoolean("sendMobile"));
	}

	@Test
	public void linePay() throws Exception {
		install("jp.naver.line.android", 230);
		// ContentServer.start returns the host that allatra.host then names for the vendor-14
		// calls.
		System.setProperty("allatra.host", ContentServer.start());
		assertEquals("Fail", pay(14).getString("Result"));
		// A refused payment also shows a dialog whose message names the order.
		assertEquals("payment refused for order order-1",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		LinePayServer.setPaidForTest(true);
		JSONObject result = pay(14);
		assertEquals("Success", result.getString("Result"));
		assertTrue(result.getBoolean("checkOrderStatus"));
		// On success the app opens a line: URL for the order; the part after order-1- varies, so
		// only the start is checked.
		assertTrue(shadowOf(page.activity).getNextStartedActivity().getDataString().startsWith("line://pay/payment/order-1-"));
	}

	@Test
	public void samsungPlasma() throws Exception {
		install(SamsungIapHelper.IAP_PACKAGE_NAME, 1);
		// The IAPService component, its intent filter and the binder from onBind are registered,
		// so binding with the IAP action and package reaches an in-process service.
		ComponentName service = new ComponentName(SamsungIapHelper.IAP_PACKAGE_NAME, IAPService.class.getName());
		shadowOf(page.activity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(page.activity.getPackageManager()).addIntentFilterForService(service,
				new IntentFilter(SamsungIapHelper.IAP_SERVICE_ACTION));
		shadowOf(page.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(SamsungIapHelper.IAP_SERVICE_ACTION).setPackage(SamsungIapHelper.IAP_PACKAGE_NAME), service,
				Robolectric.buildService(IAPService.class).create().get().onBind(null));
		// The item the service reports for group-1 and item-1: amount 4.99 with currency sign $.
		IAPService.addItemForTest("group-1", "item-1", "Lessons", 4.99, "$");

		page.webView.loadUrl("about:blank");
		page.js.getProductInfo("{resultCallback:7,venderId:7,itemId:'item-1',itemGroupId:'group-1'}");
		// The price comes back as the sign followed by the amount.
		assertEquals("$4.99", result().getString("price"));

		// a cancelled payment only tells the user
		purchase(7);
		answer(AccountActivity.class);
		answer(PaymentMethodListActivity.class);
		// A cancelled payment calls nothing back, so the URL stays about:blank and only the dialog
		// tells the user.
		assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Localization.getLocalizedText(page.activity, "MsgPaymentCancelled"), shadowOf(dialog).getMessage().toString());

		IAPService.setPaidForTest(true);
		purchase(7);
		answer(AccountActivity.class);
		answer(PaymentMethodListActivity.class);
		// With the flag set, the same two screens lead to Success.
		assertEquals("Success", result().getString("Result"));
	}

	@Test
	public void fixedVendorsAndOtherProductInfo() throws Exception {
		// Neither vendor 103 nor 104 needs any flag here: 103 fails and 104 succeeds.
		assertEquals("Fail", pay(103).getString("Result"));
		assertEquals("Success", pay(104).getString("Result"));
		page.webView.loadUrl("about:blank");
		// Product info for vendor 10 answers Success and echoes the itemId.
		page.js.getProductInfo("{resultCallback:7,venderId:10,itemId:'item-1',itemGroupId:'group-1'}");
		JSONObject info = result();
		assertEquals("Success", info.getString("Result"));
		assertEquals("item-1", info.getString("itemId"));
	}
}
