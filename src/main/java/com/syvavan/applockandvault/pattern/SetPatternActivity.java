package com.syvavan.applockandvault.pattern;

import android.content.Intent;
import android.os.Bundle;

import com.syvavan.applockandvault.MainActivity;
import com.syvavan.applockandvault.util.PatternUtils;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Draw and confirm the unlock pattern. On the first run (no pattern stored when this screen
 * opened) the main screen follows.
 */
public class SetPatternActivity extends me.zhanghai.android.patternlock.SetPatternActivity {
    private boolean firstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        firstRun = !PatternUtils.hasPattern(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        PatternUtils.savePattern(pattern, this);
    }

    @Override
    protected void onConfirmed() {
        if (firstRun) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onConfirmed();
    }
}
