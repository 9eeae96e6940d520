/*
 * Starts a PayPal MEP checkout for one item. The constructor loads the app id from resources.
 * doPayment initialises the library, fills a PayPalPayment with the price, order id and
 * notification URL, then launches the checkout activity. Results come back through
 * PaypalResultDelegate, which reads the static mCallback set here.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.allatra.R;

import java.math.BigDecimal;

public class PaypalPayment implements IPayment {
	private static final int server = 1;
	private static final String recipient = "business@shop.example";
	private static final int request = 1;
	/**
	 * Static, and overwritten by every constructor call with the paypal_id string resource, so
	 * doPayment never sees the initial value.
	 */
	private static String appID = "YOUR_PAYPAL_APP_ID";
	private Context mContext;
	private PaymentParams mParams;
	private String mOrderId;

	
	
	/**
	 * Static so that PaypalResultDelegate can reach it; a later doPayment replaces the callback
	 * for any checkout still open.
	 */
	public static IPaymentResult mCallback;	

	public PaypalPayment(Context context, PaymentParams itemParams, String orderId) {
		mContext = context;
		mParams = itemParams;
		mOrderId = orderId;
		
		appID = mContext.getString(R.string.paypal_id);
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}
	
	public void doPayment(IPaymentResult resultCallback) {
		mCallback = resultCallback;
		
        // Initialize the PayPal singleton
        PayPal pp = PayPal.getInstance();
        pp = PayPal.initWithAppID(mContext, appID, server);

        pp.setLanguage("en_US");

        // Creates an explicit payment
        PayPalPayment newPayment = new PayPalPayment();

        // new BigDecimal throws for a null or non-numeric price such as "$9.99", while "9.99"
        // gives exactly that subtotal.
        newPayment.setSubtotal(new BigDecimal(mParams.mPrice));

        // Sets the currency type for this payment.
        newPayment.setCurrencyType("USD");

        // Sets the recipient for the payment.
        newPayment.setRecipient(recipient);

        // Sets the payment type.
        newPayment.setPaymentType(1);

        // Sets the merchant name.
        newPayment.setMerchantName("Example Store");

        // Sets the custom identifier for the payment.
        newPayment.setCustomID(mOrderId);

        // Sets the instant payment notification url.
        newPayment.setIpnUrl("http://www.shop.example/alipay/notify_url.jsp?orderId=" + mOrderId);
        
        // mContext has to be an Activity, because the checkout intent is started for a result with
        // request code request.
        final Intent checkoutIntent = pp.checkout(newPayment, mContext, new PaypalResultDelegate());
        
        ((Activity) mContext).startActivityForResult(checkoutIntent, request);		
	}

}
