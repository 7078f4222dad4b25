/*
 * Stand-in for the app store's billing service interface (version 3), which is outside code that
 * the store ships. It holds only what StoreBilling calls. No store runs here, so a service bound
 * through it answers every call with "billing unavailable": nothing is ever paid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new IInAppBillingService() {
                @Override public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return unavailable(); }
                @Override public Bundle getPurchases(int v, String p, String t, String c) { return unavailable(); }
                @Override public IBinder asBinder() { return obj; }
            };
        }

        private static Bundle unavailable() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESPONSE_BILLING_UNAVAILABLE);
            return bundle;
        }
    }
}
