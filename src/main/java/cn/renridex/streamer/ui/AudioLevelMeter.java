/*
 * Turns interleaved PCM buffers into one peak level per channel and draws each level as a vertical
 * bar. putBuffer builds a new array and then swaps it into the volatile field, so onDraw, which
 * reads the field once, always sees one whole set of levels. While animating, each draw schedules
 * the next frame.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical bar per audio channel showing the peak level of the latest buffer; it redraws while
 * animating. putBuffer may be called from the audio thread.
 */
public class AudioLevelMeter extends View {
    private final Paint mPaint = new Paint();
    /**
     * Holds one entry per channel, each from 0 (silence) to 1 (full scale).
     */
    private volatile float[] mLevels = new float[1];
    private boolean mAnimating;

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChannels(int channels) {
        // Keeps at least one bar; the new array also drops the levels shown so far.
        mLevels = new float[Math.max(1, channels)];
    }

    public void startAnimating() {
        mAnimating = true;
        // Starts the frame loop that onDraw continues; pauseAnimating only stops onDraw from
        // scheduling further frames.
        postInvalidateOnAnimation();
    }

    public void pauseAnimating() {
        mAnimating = false;
    }

    /**
     * Interleaved PCM; the peak of each channel as a fraction of full scale (8 or 16 bit).
     */
    public void putBuffer(byte[] buffer, int sampleRate, int bitsPerSample) {
        float[] levels = new float[mLevels.length];
        // Any width other than 8 is read as 16-bit little-endian.
        int bytes = bitsPerSample == 8 ? 1 : 2;
        int frame = bytes * levels.length;
        // A partial frame at the end of the buffer is skipped.
        for (int i = 0; i + frame <= buffer.length; i += frame) {
            for (int channel = 0; channel < levels.length; channel++) {
                int offset = i + channel * bytes;
                // 8-bit samples are unsigned with 128 as silence, so byte 0x00 gives -1. For
                // 16-bit, the low byte is masked and the high byte keeps its sign, so bytes 0x00,
                // 0x80 give -32768, which is -1.0.
                float sample = bytes == 1
                        ? ((buffer[offset] & 0xff) - 128) / 128f
                        : (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] << 8)) / 32768f;
                levels[channel] = Math.max(levels[channel], Math.abs(sample));
            }
        }
        mLevels = levels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] levels = mLevels;
        float barWidth = (float) getWidth() / levels.length;
        for (int i = 0; i < levels.length; i++) {
            // A level of 1 reaches the top; a level of 0 gives a bar of no height.
            float top = getHeight() * (1 - levels[i]);
            mPaint.setColor(levels[i] > 0.9f ? Color.RED : Color.GREEN);
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth - 1, getHeight(), mPaint);
        }
        if (mAnimating) {
            postInvalidateOnAnimation();
        }
    }
}
