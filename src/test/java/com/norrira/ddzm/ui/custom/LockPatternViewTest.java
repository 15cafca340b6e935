/*
 * Checks LockPatternView's touch handling on a 300x300 layout. Touches at cell centers build a
 * list of point indices, and on ACTION_UP the callback receives that list together with whatever
 * right pattern is set at that moment. Two drawings in a row show that the list is reset between
 * them.
 */
package com.norrira.ddzm.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    /**
     * Builds a MotionEvent at (x, y), delivers it straight to onTouchEvent with no parent view
     * involved, and returns it to the pool.
     */
    private static void touch(LockPatternView view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Point n of the 3x3 grid in a 300x300 view sits at the center of its 100x100 cell. */
    private static void touchPoint(LockPatternView view, int action, int point) {
        // For example, point 5 gives x = 50 + 100 * 2 = 250 and y = 50 + 100 * 1 = 150.
        touch(view, action, 50 + 100 * (point % 3), 50 + 100 * (point / 3));
    }

    @Test
    public void reportsEachDrawingInOrderWithTheRightPattern() {
        LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
        // Gives the view its 300x300 bounds; a new view has no size until laid out.
        view.layout(0, 0, 300, 300);
        final List<List<Integer>> drawn = new ArrayList<>();
        final List<List<Integer>> correct = new ArrayList<>();
        List<Integer> right = Arrays.asList(0, 4, 8, 5);
        view.setRightPattern(right);
        view.setPatternCallback(new LockPatternView.PatternCallback() {
            @Override
            public void onPatternFinished(List<Integer> chooseList, List<Integer> correctPattern) {
                drawn.add(chooseList);
                correct.add(correctPattern);
            }
        });

        touchPoint(view, MotionEvent.ACTION_DOWN, 0);
        touchPoint(view, MotionEvent.ACTION_MOVE, 4);
        touchPoint(view, MotionEvent.ACTION_MOVE, 8);
        touchPoint(view, MotionEvent.ACTION_MOVE, 4); // a point already drawn counts once
        // (200, 100) is the corner shared by the cells of points 1, 2, 4 and 5, as far from every
        // center as a point can be.
        touch(view, MotionEvent.ACTION_MOVE, 200, 100); // between points: nothing
        touchPoint(view, MotionEvent.ACTION_MOVE, 5);
        touchPoint(view, MotionEvent.ACTION_UP, 5);
        // the next drawing starts afresh, and a cleared right pattern is handed on as null
        view.setRightPattern(null);
        touchPoint(view, MotionEvent.ACTION_DOWN, 2);
        touchPoint(view, MotionEvent.ACTION_MOVE, 1);
        touchPoint(view, MotionEvent.ACTION_UP, 1);

        assertEquals(Arrays.asList(Arrays.asList(0, 4, 8, 5), Arrays.asList(2, 1)), drawn);
        // assertSame shows the callback receives the very list that was set, not a copy.
        assertSame(right, correct.get(0));
        assertEquals(null, correct.get(1));
    }
}
