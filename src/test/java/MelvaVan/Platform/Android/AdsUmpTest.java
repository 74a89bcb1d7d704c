/*
 * Robolectric tests of AdsUmp: one walks a full request, form and reset cycle and checks every
 * callback in order; the other reads the stored TC string from the default preferences.
 */
package MelvaVan.Platform.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.android.ump.ConsentInformation.ConsentStatus;

import engine.GameEngineActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsUmpTest {
    private final GameEngineActivity activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();

    @Test
    public void debugRequestFormResetAndPlainRequest() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
        // Statuses, "error" markers and form tuples share one list, so the final check covers
        // values and order, and any error would show.
        List<Object> results = new ArrayList<>();
        AdsUmp.RequestCallback callback = new AdsUmp.RequestCallback() {
            public void onComplete(int consentStatus) { results.add(consentStatus); }
            public void onError(int errorCode) { results.add("error"); }
        };
        // Reset first, so consent left over from elsewhere does not change the answers.
        AdsUmp.resetUmp(activity);
        // With true as second argument the status comes back REQUIRED.
        AdsUmp.request(activity, true, callback);
        assertTrue(AdsUmp.isUmpRequired(activity));
        // The tuple keeps the five form callback arguments in order.
        AdsUmp.ShowFormCallback form = (required, canAfter, cannotBefore, obtainedBefore, status) ->
                results.add(List.of(required, canAfter, cannotBefore, obtainedBefore, status));
        // Shown twice: the first call reports ads not allowed and consent not obtained before it,
        // the second reports the reverse, since consent was obtained in between.
        AdsUmp.loadAndShowForm(activity, form);
        AdsUmp.loadAndShowForm(activity, form);
        AdsUmp.showUmp(activity);
        // After the reset no consent is required, and the request with false returns NOT_REQUIRED.
        AdsUmp.resetUmp(activity);
        assertFalse(AdsUmp.isUmpRequired(activity));
        AdsUmp.request(activity, false, callback);

        assertEquals(List.of(ConsentStatus.REQUIRED, List.of(true, true, true, false, ConsentStatus.OBTAINED),
                List.of(true, true, false, true, ConsentStatus.OBTAINED), ConsentStatus.NOT_REQUIRED), results);
    }

    @Test
    public void tcStringNullWhenAbsentElseStoredValue() {
        // No key stored yet, so null rather than empty.
        assertNull(AdsUmp.getTCString(activity));
        // Written to the default preferences file, package name plus _preferences, under
        // IABTCF_TCString; commit is synchronous, so the next read sees it.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("IABTCF_TCString", "CPtc").commit();
        assertEquals("CPtc", AdsUmp.getTCString(activity));
    }
}
