/*
 * Sizes itself to the largest box with the set width-to-height ratio that fits the space the
 * parent offers, so a child such as a preview is not stretched. setAspectRatio stores the ratio
 * and asks for a new layout, and onMeasure then narrows one side before FrameLayout measures the
 * children.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width-to-height ratio inside the space it is given.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Any value not above zero, such as this -1, leaves measuring to FrameLayout unchanged.
     */
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Setting the same ratio again skips requestLayout.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                // Shrinks the side that is too long for the ratio.
                if ((double) width / height > mTargetAspect) {
                    // For example, 1920x1080 offered with a ratio of 4/3: 1.778 is more than
                    // 1.333, so the width becomes 1080 × 1.333 = 1440.
                    width = (int) (height * mTargetAspect);
                } else {
                    height = (int) (width / mTargetAspect);
                }
                // Both sides become EXACTLY, so the children fill the fitted box whatever mode the
                // parent gave.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
