/*
 * Gesture lock screen. The fragment inflates lock_gesture and attaches a GestureLockListener to
 * its overlay, with the host activity as the LockFragmentListener. The listener loads the stored
 * gesture library once, when it is built. It then judges each completed gesture and either calls
 * onUnlocked or shows the wrong-gesture message and calls onWrongAttempt.
 */
package com.syvavan.applockandvault.lock;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavan.applockandvault.R;

/**
 * Gesture lock screen (unlock mode "1"); the host activity is told the outcome.
 */
public class GestureLockController extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock_gesture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GestureOverlayView gestureView = (GestureOverlayView) view.findViewById(R.id.gesture);
        new GestureLockListener(context, gestureView, (LockFragmentListener) getActivity());
        showPackageLabel(packageName);
    }

    /**
     * Matches each gesture against the "unlock" entry that SetGestureActivity saved in the private
     * file "gestureStore"; a score above 3.0 unlocks, anything else is a wrong attempt.
     */
    public static class GestureLockListener implements GestureOverlayView.OnGesturePerformedListener {
        private GestureLibrary gestureLibrary;
        private LockFragmentListener listener;

        public GestureLockListener(Context context, GestureOverlayView gestureView, LockFragmentListener listener) {
            this.listener = listener;
            // The library is loaded only here, so a gesture saved after this screen opened is not
            // seen until a new listener is built. If loading fails the library is empty, recognize
            // finds nothing, and every gesture counts as wrong.
            gestureLibrary = GestureLibraries.fromPrivateFile(context, "gestureStore");
            gestureLibrary.load();
            // In single-stroke mode a gesture is complete as soon as the finger lifts.
            gestureView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
            gestureView.addOnGesturePerformedListener(this);
        }

        @Override
        public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
            boolean match = false;
            // All predictions are scanned, and any "unlock" entry scoring above 3.0 is enough. For
            // example, scores of 2.5 and 3.4 for two saved "unlock" gestures still match.
            for (Prediction prediction : gestureLibrary.recognize(gesture)) {
                if (prediction.score > 3.0 && prediction.name.equals("unlock")) {
                    match = true;
                }
            }
            if (match) {
                listener.onUnlocked();
            } else {
                PatternSettingController.showMessage(overlay, R.string.pl_wrong_gesture);
                listener.onWrongAttempt();
            }
        }
    }
}
