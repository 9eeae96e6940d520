/*
 * Drives a Samsung IAP purchase and price lookup through SamsungIapHelper. doPayment checks the
 * IAP package, shows progress and starts account authentication. That activity result arrives in
 * mHandler, which binds the IAP service, and the bind callback runs safeInitIap. onSucceedInitIap
 * then starts the purchase, whose result also returns through mHandler and is passed on for
 * verification, while onPurchaseFinished reports to mCallback. getProductInfo follows a shorter
 * path: bind, fetch the group's item list, and return the matching item's price through
 * mInfoCallback. The helper, both callbacks and mContext, which must be a WIGActivity, are shared
 * by all these steps.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.WIGActivity;
import com.allatra.helper.Localization;
import com.allatra.payments.plasma.ItemVO;
import com.allatra.payments.plasma.PurchaseVO;
import com.allatra.payments.plasma.SamsungIapHelper;

import java.util.ArrayList;

public class SamsungPlasma2Payment implements IPayment, SamsungIapHelper.OnInitIapListener, 
											  SamsungIapHelper.OnGetItemListListener, 
											  SamsungIapHelper.OnPurchaseListener {
	
	private IInfoResult mInfoCallback;
	private IPaymentResult mCallback;
	
	private SamsungIapHelper mSamsungIapHelper = null;
	/**
	 * The initial 1 is replaced with 0 in the constructor before getInstance, so the helper always
	 * receives mode 0.
	 */
	private int mIapMode = 1;
	private PaymentParams mParams;
	private String mOrderId;
	/**
	 * Copied from mParams.mItemId and mParentId; the group id selects the item list, and both ids
	 * go to startPurchase.
	 */
	private String mItemId;
	private String mGroupId;
	private Context mContext;
	
	public SamsungPlasma2Payment(Context context, PaymentParams itemParams, String orderId) {
        mContext = context;
        mParams = itemParams;
        mOrderId = orderId;
        
        mItemId = mParams.mItemId;
        mGroupId = mParams.mParentId;
        
        mIapMode = 0;

        // "-1" marks a missing item or group id
        if (!"-1".equals(mGroupId) && !"-1".equals(mItemId)) {
            mSamsungIapHelper = SamsungIapHelper.getInstance(mContext, mIapMode);
            mSamsungIapHelper.setOnInitIapListener(this);
        }		
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
	
	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}
	
    /**
     * Receives activity results forwarded by WIGActivity after registerPaymentHandler. It reads
     * the result code from arg1, the request code from arg2 and the returned Intent from obj; -1
     * and 0 are Activity.RESULT_OK and RESULT_CANCELED.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            Intent _intent = (Intent) msg.obj;
            int _requestCode = msg.arg2;
            int _resultCode = msg.arg1;

            Log.i("AppPurchase", "handler requestCode " + _requestCode);
            Log.i("AppPurchase", "handler resultCode" + _resultCode);

            switch(_requestCode) {
                // Samsung account authentication
                case 2:
                    // The IAP service is bound only after authentication succeeds; a cancelled
                    // login dismisses progress and shows a message, and mCallback is not called.
                    if (-1 == _resultCode) {
                        bindIapService();
                    } else if(0 == _resultCode) {
                        mSamsungIapHelper.dismissProgressDialog();
                        mSamsungIapHelper.showIapDialog(
                        		(Activity)mContext,Localization.getLocalizedText(mContext, "SamsungAccountAuthentication"), 
                        		Localization.getLocalizedText(mContext, "MsgAuthenticationHasBeenCancelled"), true, null);
                    }                      
                    break;
                // Purchase
                case 1:
                	
        			String _thirdPartName;
        			String _itemId;
        			// Stays 1 when extras is null, so with result -1 the code shows the
        			// PaymentError dialog again with the empty _errorString instead of reading
        			// RESULT_OBJECT.
        			int _statusCode = 1;
        			String _errorString = "";
        			
                    // A null Intent skips all handling, so no dialog appears and no callback runs.
                    if(_intent != null) {
                        Bundle extras = _intent.getExtras();
                        if(extras != null) {
                        	_thirdPartName = extras.getString("THIRD_PARTY_NAME");
                        	_statusCode = extras.getInt("STATUS_CODE");
                        	_errorString = extras.getString("ERROR_STRING");
                        	_itemId = extras.getString("ITEM_ID");
                        	Log.i("AppPurchase", 
                        	"3rdParty Name : " + _thirdPartName + 
                        	"\nItemId        : " + _itemId + 
                        	"\nStatusCode    : " + _statusCode + 
                        	"\nerrorString   : " + _errorString);	          			               
                        } else {
                            mSamsungIapHelper.showIapDialog(
                            	(Activity)mContext,Localization.getLocalizedText(mContext, "PaymentError"), 
                            	Localization.getLocalizedText(mContext, 
                            		"MsgPaymentWasNotProcessedSuccessfully"), true, null);                	
                        }
                        
                        if(-1 == _resultCode) {
                            if(_statusCode == 0) {
                                // The RESULT_OBJECT string is wrapped in PurchaseVO and handed to
                                // the helper for verification.
                                PurchaseVO purchaseVo = new PurchaseVO(extras.getString("RESULT_OBJECT"));
                            
                                mSamsungIapHelper.verifyPurchaseResult((Activity)mContext, purchaseVo);
                            } else {
                            	mSamsungIapHelper.showIapDialog((Activity)mContext,Localization.getLocalizedText(mContext, "PaymentError"), 
                            	_errorString, true, null);
                            }
                        } else if(_resultCode == 0) {
                        	mSamsungIapHelper.showIapDialog((Activity)mContext,Localization.getLocalizedText(mContext, "PaymentCancelled"), 
                        		Localization.getLocalizedText(mContext, "MsgPaymentCancelled"), true, null);
                        }
                    }
                    break;
                default:
                	break;
            }
        }
    };	
    
    private void bindIapService() {
        Log.i("AppPurchase", "bind IAP service");
        // Bind result 0 continues to safeInitIap; onSucceedInitIap, the init listener set in the
        // constructor, then starts the purchase. Any other code dismisses progress and shows a
        // bind failure dialog.
        mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
			@Override
			public void onBindIapFinished(int resultCode) {
                
                if(resultCode == 0) {
                    mSamsungIapHelper.safeInitIap((Activity)mContext);
                } else {
                    mSamsungIapHelper.dismissProgressDialog();
                    mSamsungIapHelper.showIapDialog(
                    		(Activity)mContext,Localization.getLocalizedText(mContext, "InAppPurchase"),
                    		"iap service bind failed", true, null);
                }
			}
        });
    }    
    
    private void bindItemListService() {
    	Log.i("AppPurchase", "bind Item List service");
        // Same bind step for getProductInfo, but on success it asks for the item list of mGroupId,
        // which arrives in onSucceedGetItemList through the listener set in getProductInfo.
        mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
			@Override
			public void onBindIapFinished(int resultCode) {
                if(resultCode == 0) {

                    mSamsungIapHelper.safeGetItemList((Activity)mContext, mGroupId,
                            1, 10000,
                            "02");

                } else {
                    mSamsungIapHelper.dismissProgressDialog();
                    mSamsungIapHelper.showIapDialog(
                    		(Activity)mContext,Localization.getLocalizedText(mContext, "InAppPurchase"),
                        "iap service bind failed", false, null);
                }
			}
        });               
    }       

	
	public void doPayment(IPaymentResult resultCallback) {
		Log.i("AppPurchase", "doPayment");		
		mCallback = resultCallback;
		
        // API levels 11 to 13 only get a dialog whose OK action reports an error to mCallback;
        // nothing else runs.
        if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
        	Runnable OkBtnRunnable = new Runnable() {
	    		public void run() {
	    			mCallback.onPaymentError("Honeycomb is not supported");
	    		}
        	};
        	mSamsungIapHelper.showIapDialog((Activity)mContext,
        			Localization.getLocalizedText(mContext, "InAppPurchase"),		
        			Localization.getLocalizedText(mContext, "InAppPurchaseRequiresSystemUpdate"), false, OkBtnRunnable);
        } else {
            ((WIGActivity)mContext).registerPaymentHandler(mHandler);

            mSamsungIapHelper.setOnPurchaseListener(this);

            if(true == mSamsungIapHelper.isInstalledIapPackage(mContext)) {
                if(true == mSamsungIapHelper.isValidIapPackage(mContext)) {
                    Log.i("AppPurchase", "start Account authorization");
                    mSamsungIapHelper.showProgressDialog(mContext);
                    mSamsungIapHelper.startAccountActivity((Activity)mContext);
                } else {
                    Log.i("AppPurchase", "show IAP Dialog");
		        	Runnable OkBtnRunnable = new Runnable() {
		        		public void run() {
		        			mCallback.onPaymentError("Invalid IAP package");
		        		}
		        	};                    
		        	mSamsungIapHelper.showIapDialog((Activity)mContext,
		        			Localization.getLocalizedText(mContext, "InAppPurchase"),		
		        			Localization.getLocalizedText(mContext, "InvalidIAPPackage"), false, OkBtnRunnable);
                }
            } else {
                Log.i("AppPurchase", "install IAP Package");
                // After offering the package install, nothing in this class resumes the purchase,
                // and mCallback is not called.
                mSamsungIapHelper.installIapPackage((Activity)mContext);
            }
        }
		
	}

	/**
	 * Reached after safeInitIap succeeds. It clears progress, registers mHandler again so the
	 * purchase result is delivered there, and starts the purchase of mItemId in mGroupId.
	 */
	@Override
	public void onSucceedInitIap() {
		Log.i("AppPurchase", "IAP init succeed");
		
		mSamsungIapHelper.dismissProgressDialog();
		        
        ((WIGActivity)mContext).registerPaymentHandler(mHandler);

        mSamsungIapHelper.startPurchase((Activity)mContext,1,mGroupId,mItemId);		
	}	
	
	/**
	 * Returns a Bundle with formattedPrice and productId for the first item whose id equals
	 * mItemId; if none matches, the Bundle is empty.
	 */
	@Override
	public void onSucceedGetItemList(ArrayList<ItemVO> itemList) {
		mSamsungIapHelper.dismissProgressDialog();
		Log.i("AppPurchase", "IAP get item list succeed");
		Bundle result = new Bundle();
		for(ItemVO item : itemList) {
			if (item.getItemId().equals(mItemId)) {
				result.putString("formattedPrice", item.getItemPriceString());
				result.putString("productId", item.getItemId());				
				break;
			}
		}	
		
		mInfoCallback.onInfoSucceeded(result);	
	}
	
	/**
	 * Turns the helper's verdict into either mCallback's success or the fixed "Purchase error"
	 * message.
	 */
	@Override
	public void onPurchaseFinished(boolean isPaymentSucceed) {
		if (isPaymentSucceed == true)
			mCallback.onPaymentSucceeded();
		else 
			mCallback.onPaymentError("Purchase error");

	}

	/**
	 * Fetches the item's price without buying. It needs the same installed, valid IAP package as
	 * doPayment but skips account authentication and goes straight to binding. With no package it
	 * only starts the install, and mInfoCallback is not called.
	 */
	public void getProductInfo(IInfoResult resultCallback) {
		Log.i("AppPurchase", "getProductInfo");	
        
		mInfoCallback = resultCallback;
		
        mSamsungIapHelper.setOnGetItemListListener(this);
        
        if(true == mSamsungIapHelper.isInstalledIapPackage(mContext)) {
            
            if(true == mSamsungIapHelper.isValidIapPackage(mContext)) {

            	bindItemListService();
            } else {
            	mSamsungIapHelper.showIapDialog((Activity)mContext,
            			Localization.getLocalizedText(mContext, "InAppPurchase"),
            			Localization.getLocalizedText(mContext, "InvalidIAPPackage"), true, null);
            }
        } else {
            mSamsungIapHelper.installIapPackage((Activity)mContext);
        }		
	}	
}
