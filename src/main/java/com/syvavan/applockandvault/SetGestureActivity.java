/*
 * Records a new unlock gesture in two passes, draw then confirm, driven by the Stage enum. Each
 * stage sets the message, both footer button labels and enabled states, and whether the overlay or
 * the preview image is visible. The first stroke is added to the "gestureStore" library under
 * "unlock". A later stroke counts as confirmed only if the library recognizes it as "unlock" with
 * a score above 3.0. The library is written to its file only when the confirm button calls
 * saveGesture; Cancel finishes with RESULT_CANCELED.
 */
package com.syvavan.applockandvault;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavan.applockandvault.util.AppLog;

import java.util.ArrayList;

/**
 * Lets the user record and confirm the unlock gesture.
 */
public class SetGestureActivity extends BaseActivity implements GestureOverlayView.OnGesturePerformedListener {
    /**
     * This is static so the overlay and showGesturePreview use one width. onCreate replaces the 20
     * default with the stroke_width dimension in pixels, and that value then stays for later
     * instances.
     */
    public static float strokeWidth = 20f;

    protected TextView messageText;
    protected Button leftButton;
    protected Button rightButton;
    protected ImageView gestureImageView;
    /**
     * The current step, read by both button handlers and onGesturePerformed, which throw when a
     * click or stroke does not fit it.
     */
    private Stage stage;
    private GestureOverlayView gestureOverlay;
    private GestureLibrary gestureLibrary;
    /**
     * Taken from the "change_unlock_mode" extra; when true, a successful save also sets unlock
     * mode "1".
     */
    private boolean changeUnlockMode=false;

    private void initGestureLibrary(){
        gestureLibrary = GestureLibraries.fromPrivateFile(appContext, "gestureStore");
    }

    private void initViews() {
        messageText = (TextView) findViewById(R.id.pl_message_text);

        leftButton = (Button) findViewById(R.id.pl_left_button);
        rightButton = (Button) findViewById(R.id.pl_right_button);
        gestureImageView = findViewById(R.id.imageView);

        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLeftButtonClick();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRightButtonClick();
            }
        });

        gestureOverlay = findViewById(R.id.gesture);
        // With a single stroke type, a gesture ends when the finger lifts, so onGesturePerformed
        // fires once per stroke.
        gestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
        gestureOverlay.setGestureColor(resolveColor(R.color.colorPrimary));
        gestureOverlay.setUncertainGestureColor(resolveColor(R.color.colorAccent));
        gestureOverlay.setGestureStrokeWidth(strokeWidth);
        // A drawn stroke starts to fade 500 ms after the finger lifts.
        gestureOverlay.setFadeOffset(500);
        gestureOverlay.addOnGesturePerformedListener(this);
    }

    private void onLeftButtonClick() {
        // The recorded "unlock" entry is removed from the in-memory library before returning to
        // Draw, so the next stroke replaces it instead of being added next to it.
        if (stage.leftButton == LeftButtonState.Redraw) {
            // user wants to redraw the gesture - clear the old one
            gestureLibrary.removeEntry("unlock");
            setStage(Stage.Draw);
        } else if (stage.leftButton == LeftButtonState.Cancel) {
            // user has cancelled gesture creation
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The disabled left states cannot be clicked, so only Cancel and Redraw are expected
            // here.
            throw new IllegalStateException("left footer button pressed, but stage of " + stage + " doesn't make sense");
        }

    }

    private void onRightButtonClick() {
        // Continue appears only in DrawValid and Confirm only in ConfirmCorrect; the checks
        // enforce that pairing. Disabled right states are not clickable and do nothing here.
        if (stage.rightButton == RightButtonState.Continue) {
            if (stage != Stage.DrawValid) {
                throw new IllegalStateException("expected ui stage " + Stage.DrawValid
                        + " when button is " + RightButtonState.Continue);
            }
            setStage(Stage.Confirm);
        } else if (stage.rightButton == RightButtonState.Confirm) {
            if (stage != Stage.ConfirmCorrect) {
                throw new IllegalStateException("expected ui stage " + Stage.ConfirmCorrect
                        + " when button is " + RightButtonState.Confirm);
            }
            saveGesture();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initViews so the overlay gets the dimension value and not the 20 default.
        strokeWidth = appContext.getResources().getDimensionPixelOffset(R.dimen.stroke_width);
        setContentView(R.layout.gesture_activity);
        setTitle(R.string.pref_title_set_gesture);

        changeUnlockMode = getIntent().getBooleanExtra("change_unlock_mode", false);
        // Views come first because setStage writes to them; the library must exist before the
        // first stroke arrives.
        initViews();
        initGestureLibrary();
        setStage(Stage.Draw);
    }

    @Override
    public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
        AppLog.logError("onGesturePerformed");
        switch (stage) {
            case Draw:
                // upon drawing the first gesture, add it to the library AND go to the next stage
                gestureLibrary.addGesture("unlock", gesture);
                // show the first gesture attempt
                showGesturePreview(gesture, resolveColor(R.color.colorPrimary));
                setStage(Stage.DrawValid);
                break;

            // A wrong attempt stays in ConfirmWrong and can be retried as often as needed. The
            // library is not changed while confirming, so every attempt is compared against the
            // first stroke.
            case Confirm:
            case ConfirmWrong:
                if (matchesUnlockGesture(gesture)) {
                    setStage(Stage.ConfirmCorrect);
                } else {
                    setStage(Stage.ConfirmWrong);
                }
                break;

            default:
                throw new IllegalStateException("Unexpected stage " + stage + " when "
                        + "entering the pattern.");
        }
    }

    protected void postClearGesture() {
        cancelClearGesture();
        // Any pending clear is cancelled first, so repeated wrong attempts restart the 2-second
        // timer instead of queueing clears.
        gestureOverlay.postDelayed(clearRunnable, 2000);
    }

    private final Runnable clearRunnable = new Runnable() {
        public void run() {
            // clear(true) fades the stroke out instead of removing it at once.
            gestureOverlay.clear(true);
        }
    };

    /**
     * Cancel clearing of the gesture view.
     */
    protected void cancelClearGesture() {
        gestureOverlay.removeCallbacks(clearRunnable);
    }

    private boolean matchesUnlockGesture(final Gesture gesture) {
        boolean match = false;
        // Each prediction is checked in turn, and any one named "unlock" with a score above 3.0
        // sets match. For example, 4.2 matches and 2.9 does not; an empty list gives false.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        for (Prediction prediction : predictions) {
            AppLog.logError("Prediction.score=" + prediction.score);
            if (prediction.score > 3.0 && prediction.name.equals("unlock")) {
                match = true;
            }

        }
        return match;
    }

    private int resolveColor(int colorRes) {
        return this.getResources().getColor(colorRes);
    }

    private void saveGesture() {
        // Writes the library, holding the stroke added in Draw, to the private file that
        // MyLockActivity reads when deciding whether to offer gesture mode.
        gestureLibrary.save();
        Toast.makeText(this, R.string.gesture_saved, Toast.LENGTH_SHORT).show();
        if(changeUnlockMode)
            AppPreferences.getInstance(appContext).setUnlockMode("1");
        setResult(RESULT_OK);
        finish();
    }

    private void setStage(Stage newStage) {
        stage = newStage;
        messageText.setText(stage.messageRes);
        leftButton.setText(stage.leftButton.labelRes);
        leftButton.setEnabled(stage.leftButton.enabled);
        rightButton.setText(stage.rightButton.labelRes);
        rightButton.setEnabled(stage.rightButton.enabled);

        // Draw clears the overlay at once and Confirm fades out the first stroke; both hide the
        // preview. DrawValid and ConfirmCorrect hide the overlay, so it takes no touches, and show
        // the preview. ConfirmWrong keeps the overlay and schedules a fade-out.
        switch (stage) {
            case Draw:
                gestureOverlay.clear(false);
                gestureOverlay.setVisibility(View.VISIBLE);
                gestureImageView.setVisibility(View.INVISIBLE);
                break;

            case Confirm:
                gestureOverlay.clear(true);
                gestureOverlay.setVisibility(View.VISIBLE);
                gestureImageView.setVisibility(View.INVISIBLE);
                break;

            case DrawValid:
                gestureImageView.setVisibility(View.VISIBLE);
                gestureOverlay.setVisibility(View.INVISIBLE);
                break;

            case ConfirmWrong:
                postClearGesture();
                break;

            case ConfirmCorrect:
                gestureImageView.setVisibility(View.VISIBLE);
                gestureOverlay.setVisibility(View.INVISIBLE);
                break;
        }
    }


    /**
     * Draws the given gesture into the preview image view, placed where the gesture was drawn.
     */
    public void showGesturePreview(Gesture gesture, int colour) {
        Path thisPath;
        thisPath = gesture.toPath();
        RectF boundsRectF = new RectF();
        thisPath.computeBounds(boundsRectF, true);
        gesture.getBoundingBox();
        // The bitmap is the path bounds plus one stroke width in each direction, so the round caps
        // reaching half a stroke past the path still fit; the cast truncates fractional sizes.
        final Bitmap bitmap = Bitmap.createBitmap((int) (boundsRectF.width() + strokeWidth), (int) (boundsRectF.height() + strokeWidth), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(colour);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        float dx, dy;
        dx = boundsRectF.left;
        dy = boundsRectF.top;
        // The path is shifted so its bounds start at 0,0, and the canvas is shifted half a stroke,
        // centring the drawing in the padded bitmap.
        thisPath.offset(-dx, -dy);
        canvas.translate(strokeWidth / 2f, strokeWidth / 2f);
        canvas.drawPath(thisPath, mPaint);

        gestureImageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                (android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image is placed at the original bounds minus half a stroke so it sits over where the
        // stroke was drawn. Example: bounds left 100, top 50, width 200, height 80 with stroke 20
        // give a 220x100 bitmap at margins 90 and 40.
        int xPos = Math.round(dx - (strokeWidth / 2f));
        int yPos = Math.round(dy - (strokeWidth / 2f));
        lp.leftMargin = xPos;
        lp.topMargin = yPos;
        lp.gravity = Gravity.LEFT;
        gestureImageView.setLayoutParams(lp);
    }

    private enum Stage {
        Draw(R.string.pl_draw_gesture, LeftButtonState.Cancel, RightButtonState.ContinueDisabled, true),
        DrawValid(R.string.pl_gesture_recorded, LeftButtonState.Redraw, RightButtonState.Continue, false),
        Confirm(R.string.pl_confirm_gesture, LeftButtonState.Cancel, RightButtonState.ConfirmDisabled, true),
        ConfirmWrong(R.string.pl_wrong_gesture, LeftButtonState.Cancel, RightButtonState.ConfirmDisabled, true),
        ConfirmCorrect(R.string.pl_gesture_confirmed, LeftButtonState.Cancel, RightButtonState.Confirm, false);

        public final int messageRes;
        public final LeftButtonState leftButton;
        public final RightButtonState rightButton;

        Stage(int messageId, LeftButtonState left, RightButtonState right, boolean footerVisible) {
            this.messageRes = messageId;
            this.leftButton = left;
            this.rightButton = right;
        }
    }

    /**
     * Right footer button setups: the label and whether it can be tapped. Continue moves to
     * Confirm, and Confirm saves.
     */
    private enum RightButtonState {
        Continue(R.string.pl_continue, true),
        ContinueDisabled(R.string.pl_continue, false),
        Confirm(R.string.confirm, true),
        ConfirmDisabled(R.string.confirm, false);

        public final int labelRes;
        public final boolean enabled;

        RightButtonState(int text, boolean isEnabled) {
            this.labelRes = text;
            this.enabled = isEnabled;
        }
    }

    private enum LeftButtonState {
        Cancel(R.string.cancel, true),
        CancelDisabled(R.string.cancel, false),
        Redraw(R.string.pl_redraw, true),
        RedrawDisabled(R.string.pl_redraw, false);

        public final int labelRes;
        public final boolean enabled;

        LeftButtonState(int text, boolean enabled) {
            this.labelRes = text;
            this.enabled = enabled;
        }
    }

}
