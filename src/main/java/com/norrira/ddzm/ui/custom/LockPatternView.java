/*
 * Draws a 3-by-3 grid of circles centred in the view and records which ones a finger passes over.
 * onTouchEvent builds mChooseList from touch events and onDraw renders it, filling the chosen
 * circles and joining them with lines that end at the finger. Both use the same cell geometry
 * helpers, so hit testing and drawing agree.
 */
package com.norrira.ddzm.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格
 * Points are numbered 0-8, row by row. A drawing starts when a finger goes down and ends when it
 * is lifted; the points touched on the way, each once and in order, are then handed to the
 * PatternCallback together with the pattern last given to setRightPattern (which may be null).
 */
public class LockPatternView extends View {

    public interface PatternCallback {
        void onPatternFinished(List<Integer> chooseList, List<Integer> correctPattern);
    }

    /**
     * Chosen points in touch order, without repeats; emptied at each new touch, after each lift
     * and on cancel.
     */
    private final List<Integer> mChooseList = new ArrayList<Integer>();
    private List<Integer> mRightPattern;
    private PatternCallback mCallback;
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last touch position, the end of the line that follows the finger in onDraw.
     */
    private float mTouchX, mTouchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPointPaint.setColor(Color.WHITE);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeWidth(4);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(8);
    }

    public void setRightPattern(List<Integer> rightPattern) {
        mRightPattern = rightPattern;
    }

    public void setPatternCallback(PatternCallback callback) {
        mCallback = callback;
    }

    private float cellSize() {
        // The grid is square and fits the shorter side: a 900 by 1200 view gives cells of 300.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        // Centres the grid on the longer axis: in that 900 by 1200 view, point 4 sits at x = 0 +
        // 300 * 1.5 = 450 and y = 150 + 300 * 1.5 = 600.
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (point % 3 + 0.5f);
    }

    private float centerY(int point) {
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (point / 3 + 0.5f);
    }

    /**
     * The point whose circle (a third of a cell's width around its center) holds (x, y), or -1.
     */
    private int pointAt(float x, float y) {
        // With cells of 300 the radius is 100; neighbouring centres are 300 apart, so circles
        // never overlap and at most one point can match.
        float radius = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i), dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mChooseList.clear();
                // fall through: the point under the finger counts
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(mTouchX, mTouchY);
                // Passing over an already chosen point again adds nothing, so each point appears
                // once.
                if (point >= 0 && !mChooseList.contains(point)) {
                    mChooseList.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch that hit no point reports nothing.
                if (!mChooseList.isEmpty() && mCallback != null) {
                    // A copy is passed because mChooseList is cleared right after.
                    mCallback.onPatternFinished(new ArrayList<Integer>(mChooseList), mRightPattern);
                }
                mChooseList.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                mChooseList.clear();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            // The one paint switches between filled (chosen) and outline, so its style is set for
            // every circle.
            mPointPaint.setStyle(mChooseList.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(centerX(i), centerY(i), radius, mPointPaint);
        }
        for (int i = 0; i < mChooseList.size(); i++) {
            int from = mChooseList.get(i);
            // Each chosen point links to the next and the last one links to the finger: with 0 and
            // 4 chosen, lines run from 0 to 4 and from 4 to the touch point.
            float toX = i + 1 < mChooseList.size() ? centerX(mChooseList.get(i + 1)) : mTouchX;
            float toY = i + 1 < mChooseList.size() ? centerY(mChooseList.get(i + 1)) : mTouchY;
            canvas.drawLine(centerX(from), centerY(from), toX, toY, mLinePaint);
        }
    }
}
