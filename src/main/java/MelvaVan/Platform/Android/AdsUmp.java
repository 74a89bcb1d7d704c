/*
 * Wraps the UMP consent library: request refreshes consent information, loadAndShowForm shows the
 * consent form when required, showUmp opens the privacy options form and resetUmp clears stored
 * consent. Entry points that touch UI are posted to the activity's UI thread and report through
 * RequestCallback or ShowFormCallback. loadAndShowForm relies on the consent information that
 * request's update fills in, so request comes first. Debug mode forces EEA geography and registers
 * this device as a test device through an MD5 of its ANDROID_ID.
 */
package MelvaVan.Platform.Android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdsUmp {

    /**
     * Cleared when a form is loaded and set by its first callback, so each load delivers one
     * result.
     */
    private final static AtomicBoolean sIsShowFormCallbackTriggered = new AtomicBoolean(false);

    public static void request(Activity activity, boolean isDebugMode, RequestCallback callback) {
        activity.runOnUiThread(() -> doRequest(activity, isDebugMode, callback));
    }

    private static void doRequest(Activity activity, boolean isDebugMode, RequestCallback callback) {
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
        // EEA debug geography makes the library act as if consent rules apply, and the hashed id
        // marks this device as a test device so that setting takes effect.
        if (isDebugMode) {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(getAdmobTestDeviceId(activity)).build();

            paramsBuilder.setConsentDebugSettings(debugSettings);
        }
        // Under-age tag false tells the library the user is not to be treated as under the age of
        // consent.
        ConsentRequestParameters params = paramsBuilder
                .setTagForUnderAgeOfConsent(false)
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Success reports getConsentStatus as an int; a failed update reports only the FormError
        // code.
        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            callback.onComplete(consentInformation.getConsentStatus());
        }, (FormError error) -> {
            callback.onError(error.getErrorCode());
        });
    }


    public static void loadAndShowForm(Activity activity, ShowFormCallback callback) {
        activity.runOnUiThread(() -> doLoadAndShowForm(activity, callback));
    }

    private static void doLoadAndShowForm(Activity activity, ShowFormCallback callback) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Re-armed per load so the guard in the listener lets one callback of this load through.
        sIsShowFormCallbackTriggered.set(false);

        // Snapshot taken before the form can change consent, so the callback can compare:
        // canRequestAds false before and true after means the form just allowed ads.
        boolean isCannotRequestBeforeLoadForm = !consentInformation.canRequestAds();
        boolean isConsentObtainedBeforeLoadForm = consentInformation.canRequestAds()
                && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;

        // The FormError is ignored; success and failure both reach callback.onComplete with state
        // reread from consent information.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (FormError ignored) -> {
            if (sIsShowFormCallbackTriggered.getAndSet(true)) {
                return;
            }

            // the useful result is stored in consentInformation (canRequestAds, isPrivacyOptionsRequired, consentStatus)

            ConsentInformation _consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            callback.onComplete(isUmpRequired(activity),
                    _consentInformation.canRequestAds(),
                    isCannotRequestBeforeLoadForm,
                    isConsentObtainedBeforeLoadForm,
                    _consentInformation.getConsentStatus());
        });
    }

    /**
     * True only when the privacy options status is REQUIRED; any other status gives false.
     * loadAndShowForm passes this as isPrivacyOptionsRequired.
     */
    public static boolean isUmpRequired(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        boolean isPrivacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

        return isPrivacyOptionsRequired;
    }

    public static void showUmp(Activity activity) {
        activity.runOnUiThread(() -> {
            // Any form error is dropped, so the caller gets no signal on failure.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            });
        });
    }

    public static void resetUmp(Activity activity) {
        // Runs on the calling thread, unlike the other entry points; afterwards consent has to be
        // requested again.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    // extension
    public static String getTCString(Context context) {
        // Reads the IAB TCF consent string from the app's default preferences file, named package
        // name plus _preferences; null when no string is stored.
        SharedPreferences preference = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        if (preference == null) {
            return null;
        }
        return preference.getString("IABTCF_TCString", null);
    }

    private static String getAdmobTestDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Returns the uppercase hex MD5 of ANDROID_ID, the form passed to addTestDeviceHashedId.
        return md5(androidId);
    }

    private static String md5(String toHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] hash = digest.digest(toHash.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // OR with 0x100 forces three hex digits so substring(1,3) keeps two with any
                // leading zero: byte 0x0A gives 10a then 0a, byte -1 masks to 0xFF, gives 1ff then
                // ff; 16 bytes yield 32 characters.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * consentStatus is a ConsentInformation.ConsentStatus value; errorCode comes from the
     * FormError.
     */
    public interface RequestCallback {
        void onComplete(int consentStatus);

        void onError(int errorCode);
    }

    /**
     * Arguments in order: privacy options required, canRequestAds after the form, canRequestAds
     * false before it, consent OBTAINED before it, and consent status after it.
     */
    public interface ShowFormCallback {
        void onComplete(boolean isPrivacyOptionsRequired, boolean isCanRequestAdsAfterLoadForm, boolean isCannotRequestBeforeLoadForm, boolean isConsentObtainedBeforeLoadForm, int consentStatus);
    }
}
