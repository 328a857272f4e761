package com.syvavan.applockandvault.views;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of the guide overlays. A window overlay gets key events (back) at its root view, so they
 * are handed to the OnKeyListener set on this layout, which closes the overlay.
 */
public class MyFrameLayout extends FrameLayout {
    /**
     * Kept here because View offers no getter for the listener given to setOnKeyListener.
     */
    private OnKeyListener keyListener;

    public MyFrameLayout(Context context) {
        super(context);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // Still passed to super so the standard key handling keeps calling it as well.
        super.setOnKeyListener(listener);
        keyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees each key event before any child does, and a true result consumes it.
        if (keyListener != null && keyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
