/*
 * Force-close style screen for a locked app. It reads a package name from the "packageName"
 * argument, shows that app's label in the message, and turns taps on the OK button into two
 * outcomes. A confirmed single tap calls onIgnore and a double tap calls onForceClose on the host
 * activity, but only when the host implements ForceCloseListener; otherwise taps do nothing. Views
 * are bound in onViewCreated, which must happen before showPackageLabel writes to tvMessage.
 */
package com.syvavan.applockandvault.settings.cover;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.lock.BaseFragment;

public class ForceCloseFragment extends BaseFragment {
    @BindView(R.id.btnOk)
    protected Button btnOk;

    @BindView(R.id.tvMessage)
    protected TextView tvMessage;

    /**
     * A host that does not implement ForceCloseListener gets no callback, so the tap is silently
     * dropped.
     */
    private void requestForceClose() {
        if (getActivity() instanceof ForceCloseListener) {
            ((ForceCloseListener) getActivity()).onForceClose();
        }
    }

    private void requestIgnore() {
        if(getActivity() instanceof ForceCloseListener) {
            ((ForceCloseListener) getActivity()).onIgnore();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The creator must supply an arguments bundle; without one this line throws. packageName
        // is inherited, not declared here.
        packageName = getArguments().getString("packageName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.force_close_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        // The base listener handles no gesture itself. GestureDetector requires one, and the
        // actual tap logic lives in the double-tap listener below.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                requestIgnore();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                requestForceClose();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        btnOk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the OK button passes through the detector, and the button has no
                // separate click listener.
                return gestureDetector.onTouchEvent(event);
            }
        });

        showPackageLabel(packageName);
    }

    @Override
    protected void showPackageLabel(String packageName) {
        // Nothing happens for an empty package or a detached fragment. Any failure, such as a
        // package that is not installed, is printed, and the message keeps its layout text.
        if (!TextUtils.isEmpty(packageName) && getActivity() != null) {
            try {
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo appInfo = pm.getPackageInfo(packageName, 0);

                tvMessage.setText(getString(R.string.force_close_hint, appInfo.applicationInfo.loadLabel(pm)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface ForceCloseListener {
        void onForceClose();
        void onIgnore();
    }
}
