/*
 * Draws a horizontal progress bar: a filled bar for the reached share, the percentage text right
 * after it, then a thinner grey bar for the rest. Setters clamp the values and trigger a redraw,
 * onMeasure sizes the height to one line of text, and onDraw computes every position from the
 * current width and padding.
 */
package com.norrira.ddzm.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 数字进度条：横条，已完成部分后面显示百分比文字
 */
public class NumberProgressBar extends View {
    /**
     * Always positive, because setMax ignores values of zero or less, so the divisions in onDraw
     * never divide by zero.
     */
    private int mMax = 100;
    private int mProgress = 0;
    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReachedPaint.setColor(Color.rgb(66, 145, 241));
        mUnreachedPaint.setColor(Color.rgb(204, 204, 204));
        mTextPaint.setColor(Color.rgb(66, 145, 241));
        mTextPaint.setTextSize(30);
    }

    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0..mMax, e.g. with max 100 a value of 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setProgressTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        // The measured height depends on the text size, so a new layout pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ascent is negative, so descent minus ascent is the full line height; padding is added on
        // top, and resolveSize still honours the parent's constraint.
        int height = (int) (mTextPaint.descent() - mTextPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division truncates, e.g. progress 1 of max 3 gives "33%".
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mTextPaint.measureText(text);
        float left = getPaddingLeft();
        // The text width is taken off the bar length, so the label still fits at 100%.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        // E.g. 600 px wide, no padding, label 60 px: bar length 540, and at 50 of 100 the reached
        // part ends at 270, with the label drawn from 270 to 330.
        float reachedEnd = left + width * mProgress / mMax;
        float centerY = getHeight() / 2f;
        canvas.drawRect(left, centerY - 3, reachedEnd, centerY + 3, mReachedPaint);
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // centerY.
        canvas.drawText(text, reachedEnd, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        canvas.drawRect(reachedEnd + textWidth, centerY - 2, left + width + textWidth, centerY + 2, mUnreachedPaint);
    }
}
