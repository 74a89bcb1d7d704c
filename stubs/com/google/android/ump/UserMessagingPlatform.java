// Stand-in for the consent SDK's entry (an ad service), which no registry here serves. One consent
// state per process; the forms are not drawn, they log and report at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    // Shows the form only while consent is required; showing it obtains consent.
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            Log.d("UmpStub", "consent form shown");
            consentInformation.obtain();
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Log.d("UmpStub", "privacy options form shown");
        listener.onConsentFormDismissed(null);
    }
}
