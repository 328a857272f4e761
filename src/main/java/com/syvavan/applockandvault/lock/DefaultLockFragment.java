/*
 * Pattern lock screen. It inflates lock_pattern and hands the PatternView to a
 * PatternLockListener, which reports unlocks and wrong attempts to the host activity. The host
 * must implement LockFragmentListener, or the cast throws.
 */
package com.syvavan.applockandvault.lock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavan.applockandvault.R;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Pattern lock screen (unlock mode "0"); the host activity is told the outcome.
 */
public class DefaultLockFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock_pattern, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PatternView patternView = (PatternView) view.findViewById(R.id.pl_pattern);
        // The listener registers itself on the view in its constructor, so no reference to it is
        // kept here.
        new PatternSettingController.PatternLockListener(context, patternView, (LockFragmentListener) getActivity());
        showPackageLabel(packageName);
    }
}
