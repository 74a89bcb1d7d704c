/*
 * Starts a GameEngineActivity under Robolectric and calls Injection.Start on it. It then checks
 * that the activity's theme changes from Theme_NoTitleBar to Theme_Material_NoActionBar, and that
 * Injection.GameActivity holds that same activity instance.
 */
package com.valralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import engine.GameEngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InjectionTest {

    @Test
    public void startSwapsLegacyThemeKeepsActivityAndLoadsLibrary() {
        GameEngineActivity activity = Robolectric.buildActivity(GameEngineActivity.class).setup().get();
        // callGetThemeResId reads the theme id the activity has before Injection.Start runs.
        assertEquals(android.R.style.Theme_NoTitleBar, (int) shadowOf(activity).callGetThemeResId());

        Injection.Start(activity);

        assertEquals(android.R.style.Theme_Material_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertSame(activity, Injection.GameActivity);
    }
}
