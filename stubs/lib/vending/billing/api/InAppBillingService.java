// Stand-in for the Play In-app Billing v3 AIDL interface (not served here): Stub.asInterface gives a
// local service that owns nothing, offers no product details and cannot start a purchase.
package lib.vending.billing.api;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface InAppBillingService {
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    abstract class Stub implements InAppBillingService {
        /**
         * The binder is ignored and no call reaches Google Play, whereas the real asInterface
         * gives a proxy that sends each call through that binder.
         */
        public static InAppBillingService asInterface(IBinder binder) {
            return new InAppBillingService() {
                public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return result;
                }

                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                    Bundle result = new Bundle();
                    // Purchases always fail here, while Google Play answers OK with a BUY_INTENT
                    // PendingIntent for a product it sells.
                    result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return result;
                }

                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return result;
                }
            };
        }
    }
}
