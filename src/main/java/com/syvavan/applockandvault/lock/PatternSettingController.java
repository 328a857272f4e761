package com.syvavan.applockandvault.lock;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.util.PatternUtils;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Holds the pattern listener shared by the pattern lock screen and the lock window.
 */
public class PatternSettingController {

    /**
     * Checks each pattern drawn on the view against the stored one: a match unlocks, anything
     * else shows the wrong-pattern message, counts a wrong attempt and clears the view.
     */
    public static class PatternLockListener implements PatternView.OnPatternListener {
        private Context context;
        private PatternView patternView;
        private LockFragmentListener listener;

        private final Runnable clearRunnable = new Runnable() {
            public void run() {
                patternView.clearPattern();
            }
        };

        public PatternLockListener(Context context, PatternView patternView, LockFragmentListener listener) {
            this.context = context;
            this.patternView = patternView;
            this.listener = listener;
            patternView.setOnPatternListener(this);
        }

        @Override
        public void onPatternStart() {
            patternView.removeCallbacks(clearRunnable);
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            if (PatternUtils.checkPattern(pattern, context)) {
                listener.onUnlocked();
            } else {
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                showMessage(patternView, R.string.pl_wrong_pattern);
                patternView.postDelayed(clearRunnable, 1000);
                listener.onWrongAttempt();
            }
        }
    }

    /**
     * Writes into pl_message_text of the lock screen holding the given view.
     */
    static void showMessage(View view, int resId) {
        ((TextView) view.getRootView().findViewById(R.id.pl_message_text)).setText(resId);
    }
}
