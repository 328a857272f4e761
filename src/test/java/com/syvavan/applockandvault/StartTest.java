/*
 * Tests SplashActivity's routing by building it and reading the class of the activity it started
 * next. Without a saved pattern it goes to GuideActivity, and once a pattern has been saved it
 * goes to MyLockActivity.
 */
package com.syvavan.applockandvault;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.syvavan.applockandvault.util.PatternUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

import me.zhanghai.android.patternlock.PatternView;

/** The start: the launcher leads to the guide without a pattern, and to the lock screen with one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the splash screen's startActivity call instead of launching it, so
        // the next intent names the chosen screen.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutPatternOpensGuide() {
        assertEquals(GuideActivity.class.getName(), launch());
    }

    @Test
    public void withPatternOpensLockScreen() {
        // A four-cell pattern is saved through PatternUtils before the launch, which is the state
        // the splash screen checks.
        PatternUtils.savePattern(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
                PatternView.Cell.of(1, 1), PatternView.Cell.of(2, 2)), RuntimeEnvironment.getApplication());
        assertEquals(MyLockActivity.class.getName(), launch());
    }
}
