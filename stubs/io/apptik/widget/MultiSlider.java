/*
 * Stand-in for io.apptik.widget.MultiSlider (the multi-thumb slider library, not served): a View
 * with two thumbs on one track between min and max (0 and 100 until set). Dragging a thumb moves it
 * between its neighbours; Thumb.setValue moves it from code, kept within min and max. Every change
 * of a thumb's value is reported to the OnThumbValueChangeListener. It has the (Context,
 * AttributeSet) constructor, so layouts can inflate it by its class name.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int mValue;

        Thumb(int value) {
            mValue = value;
        }

        /** Moves the thumb to value, kept within the slider's min and max. */
        public Thumb setValue(int value) {
            setThumbValue(this, Math.max(mMin, Math.min(mMax, value)));
            return this;
        }
    }

    private int mMin = 0;
    private int mMax = 100;
    private final List<Thumb> mThumbs = new ArrayList<>();
    private OnThumbValueChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mTrackHeight;
    private Thumb mDragged;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;
        mTrackHeight = 3 * density;
        mTrackPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        mTrackPaint.setStrokeWidth(mTrackHeight);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mRangePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mRangePaint.setStrokeWidth(mTrackHeight);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mThumbs.add(new Thumb(mMin));
        mThumbs.add(new Thumb(mMax));
        setFocusable(true);
    }

    public int getMin() {
        return mMin;
    }

    /** Sets the lowest value; thumbs below it move up to it. */
    public void setMin(int min) {
        mMin = min;
        clampThumbs();
    }

    public int getMax() {
        return mMax;
    }

    /** Sets the highest value; thumbs above it move down to it. */
    public void setMax(int max) {
        mMax = max;
        clampThumbs();
    }

    public Thumb getThumb(int index) {
        return mThumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        mListener = listener;
    }

    private void clampThumbs() {
        for (Thumb thumb : mThumbs) {
            setThumbValue(thumb, Math.max(mMin, Math.min(mMax, thumb.mValue)));
        }
        invalidate();
    }

    private void setThumbValue(Thumb thumb, int value) {
        if (thumb.mValue == value) {
            return;
        }
        thumb.mValue = value;
        invalidate();
        if (mListener != null) {
            mListener.onValueChanged(this, thumb, mThumbs.indexOf(thumb), value);
        }
    }

    // ---- Drawing and touch ----

    private float trackLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float valueToX(int value) {
        if (mMax == mMin) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (value - mMin) / (float) (mMax - mMin);
    }

    private int xToValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return mMin;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return mMin + Math.round(fraction * (mMax - mMin));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(mThumbRadius * 2 + 16 * getResources().getDisplayMetrics().density)
                + getPaddingTop() + getPaddingBottom();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, mTrackPaint);
        float first = valueToX(mThumbs.get(0).mValue);
        float last = valueToX(mThumbs.get(mThumbs.size() - 1).mValue);
        canvas.drawLine(first, cy, last, cy, mRangePaint);
        for (Thumb thumb : mThumbs) {
            canvas.drawCircle(valueToX(thumb.mValue), cy, mThumbRadius, mThumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = nearestThumb(x);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragTo(x);
                mDragged = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The thumb closest to x; of thumbs on one spot, the one that can move that way. */
    private Thumb nearestThumb(float x) {
        Thumb nearest = null;
        float best = Float.MAX_VALUE;
        for (Thumb thumb : mThumbs) {
            float distance = Math.abs(valueToX(thumb.mValue) - x);
            if (distance < best || (distance == best && x > valueToX(thumb.mValue))) {
                best = distance;
                nearest = thumb;
            }
        }
        // thumbs on one spot at an end: take the one that can move away from that end
        int index = mThumbs.indexOf(nearest);
        if (nearest.mValue == mMax && index > 0 && mThumbs.get(index - 1).mValue == mMax) {
            nearest = mThumbs.get(index - 1);
        } else if (nearest.mValue == mMin && index < mThumbs.size() - 1 && mThumbs.get(index + 1).mValue == mMin) {
            nearest = mThumbs.get(index + 1);
        }
        return nearest;
    }

    private void dragTo(float x) {
        if (mDragged == null) {
            return;
        }
        int index = mThumbs.indexOf(mDragged);
        int low = index > 0 ? mThumbs.get(index - 1).mValue : mMin;
        int high = index < mThumbs.size() - 1 ? mThumbs.get(index + 1).mValue : mMax;
        setThumbValue(mDragged, Math.max(low, Math.min(high, xToValue(x))));
    }
}
