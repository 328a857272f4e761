/*
 * Stand-in for com.andrognito.pinlockview.IndicatorDots of the PinLockView library
 * (com.andrognito.pinlockview), which is not served: a row of dots, one per PIN digit, filled for
 * the digits entered so far. PinLockView updates it.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {
    private static final int PIN_LENGTH = 4;
    private int filled = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dots are a fixed 14 dp wide and spaced here, and no styling attribute is read from
        // attrs, unlike the library, where XML attributes set the dot diameter, spacing and
        // colours.
        dotSize = 14 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(dotSize / 7);
    }

    void updateDot(int length) {
        filled = length;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (dotSize * (2 * PIN_LENGTH - 1) + dotSize);
        int height = (int) (dotSize * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotSize / 2;
        float start = (getWidth() - dotSize * (2 * PIN_LENGTH - 1)) / 2 + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < PIN_LENGTH; i++) {
            paint.setColor(i < filled ? Color.rgb(0x30, 0x8c, 0xe0) : Color.GRAY);
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(start + i * 2 * dotSize, cy, radius, paint);
        }
    }
}
