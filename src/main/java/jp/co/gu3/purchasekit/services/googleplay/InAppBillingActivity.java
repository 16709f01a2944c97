/*
 * Hosts one Google Play purchase flow. onCreate launches the PendingIntent passed in the
 * pendingIntent extra for a result, using a request code taken from the GooglePlayService held by
 * PurchaseKit. onActivityResult hands the outcome back to that service and closes the activity,
 * and onDestroy calls PurchaseKit.unlock.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.PurchaseKit;

public class InAppBillingActivity extends Activity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GooglePlayService googlePlayService = (GooglePlayService) PurchaseKit.getService();
        if ( !googlePlayService.handleActivityResult(requestCode, resultCode, data) ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finishes whether or not the service handled the result, so the activity lives for a
        // single purchase attempt.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GooglePlayService googlePlayService = (GooglePlayService) PurchaseKit.getService();
        Bundle extras = getIntent().getExtras();
        PendingIntent pendingIntent = extras.getParcelable("pendingIntent");
        // Using the service's own request code lets handleActivityResult recognize the result that
        // comes back.
        int requestCode = googlePlayService.getRequestCode();
        try {
            startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    requestCode,
                    new Intent(),
                    0,
                    0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            Delegate.log(1, "java.InAppBillingActivity.onCreate", e.getMessage());
            // Post empty data to notify the purchase is cancelled
            googlePlayService.handleActivityResult(requestCode, RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reached after each finish() call above, whether the purchase succeeded, failed to launch
        // or was cancelled.
        PurchaseKit.unlock();
    }
}
