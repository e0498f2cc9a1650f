/*
 * Draws an outline with a small tip on the right, then a fill whose width is proportional to the
 * stored level. setProgress clamps the level and asks for a redraw.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery symbol filled to the charge level: green while charging, white above 20 %, red below.
 */
public class Battery extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel;
    private boolean mCharging;

    public Battery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int level, boolean charging) {
        // Clamped so the fill stays inside the outline; for example, 150 is drawn as 100.
        mLevel = Math.max(0, Math.min(100, level));
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float tip = w / 10;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(1, 1, w - tip - 1, h - 1, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - tip, h / 3, w, h * 2 / 3, mPaint);
        // A level of exactly 20 already counts as low.
        mPaint.setColor(mCharging ? Color.GREEN : (mLevel <= 20 ? Color.RED : Color.WHITE));
        // The fill is inset 3 px inside the outline. With a width of 100, the tip is 10, and level
        // 50 fills (100-10-6)*0.5 = 42 px, from x 3 to 45.
        canvas.drawRect(3, 3, 3 + (w - tip - 6) * mLevel / 100f, h - 3, mPaint);
    }
}
