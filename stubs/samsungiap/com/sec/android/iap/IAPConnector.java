// Stand-in for the interface of Samsung's in-app purchase (IAP 2) service, reached by binding to the IAP package's
// service. Local binder only (asInterface answers the stand-in service of this process, null otherwise).
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
	String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

	/** STATUS_CODE (0: ready), ERROR_STRING. */
	Bundle init(int mode) throws RemoteException;

	/** STATUS_CODE, ERROR_STRING, RESULT_LIST (the items numbered startNum..endNum of the group, one JSON each). */
	Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType)
			throws RemoteException;

	/** STATUS_CODE (0: the purchase was paid by this package), ERROR_STRING, ITEM_ID. */
	Bundle verifyPurchase(String packageName, String purchaseId) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector {

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAPConnector asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IAPConnector ? (IAPConnector) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
