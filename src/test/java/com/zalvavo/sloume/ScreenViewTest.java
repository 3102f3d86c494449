/*
 * Robolectric tests for ScreenView's touch routing and text measuring. Each test starts from a
 * fresh view laid out at 400 by 300 and adds buttons, a circle or a scroll bar placed by width
 * ratios. It then sends synthetic single- or multi-finger MotionEvents and checks the ordered log
 * of callbacks in calls, along with a few sizes and values.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScreenView: which element gets a touch, the listener for the others, text with images. */
@RunWith(RobolectricTestRunner.class)
public class ScreenViewTest {
    /**
     * A shared log of button callbacks and listener events in arrival order. Each assertion
     * compares the whole sequence, so both order and absence are checked.
     */
    private final List<String> calls = new ArrayList<>();
    private ScreenView view;

    @Before
    public void view() {
        view = new ScreenView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 300); // ratios are of the width: 0.1 is 40 px
    }

    private ScreenView.SButton button(final String name, float x, float y) {
        // The pressed image is a copy of the 100 by 50 normal image, so a button at ratio 0.1
        // spans 40 to 140 across.
        Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        ScreenView.SButton button = view.createButton(image, Bitmap.createBitmap(image), x, y);
        button.setOnClickListener(new ScreenView.OnClickListener() {
            public void onClick(ScreenView.SButton b) {
                calls.add(name + " click");
            }

            public void onTouchDown(ScreenView.SButton b, float x, float y) {
                calls.add(name + " down");
            }

            public void onTouchMove(ScreenView.SButton b, float x, float y) {
            }

            public void onTouchUp(ScreenView.SButton b, float x, float y) {
                calls.add(name + " up");
            }
        });
        view.addDrawable(button);
        return button;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is then recycled
        // back to the pool, so it must not be kept.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void topElementTakesTheTouchAndClicksOnlyWhenReleasedInside() {
        button("under", 0.1f, 0.1f); // 40..140 x 40..90
        button("over", 0.2f, 0.1f); // 80..180 x 40..90
        // The point 100,60 lies inside both buttons, and the one added later receives it.
        touch(MotionEvent.ACTION_DOWN, 100, 60);
        touch(MotionEvent.ACTION_UP, 100, 60);
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_UP, 300, 60); // released outside
        assertEquals(List.of("over down", "over up", "over click", "under down", "under up"), calls);
    }

    /** Finger positions by pointer id: on buttons at 0, 0.3 and 0.6, then in the free area. */
    private static final float[][] AT = {{50, 60}, {170, 60}, {290, 60}, {300, 200}};

    /** One event of the fingers with these ids; the action is on the finger at index. */
    private void fingers(int action, int index, int... ids) {
        float[][] at = new float[ids.length][];
        // Each finger's position is looked up by its pointer id, so the same finger keeps its
        // place as others lift and indexes shift.
        for (int i = 0; i < ids.length; i++) at[i] = AT[ids[i]];
        MainTestBase.fingers(view, action, index, ids, at);
    }

    private void listen() {
        view.setOnMultiTouchListener(new ScreenView.OnMultiTouchListener() {
            public boolean onMouseDown(int id, float x, float y) {
                calls.add("down " + (int) x);
                // Touches are taken only right of x 200; a refused down gets no later move or up
                // for that finger.
                return x > 200;
            }

            public void onMouseMove(int id, float x, float y) {
                calls.add("move " + (int) x);
            }

            public void onMouseUp(int id, float x, float y) {
                calls.add("up " + (int) x);
            }
        });
    }

    @Test
    public void untakenTouchesGoToTheListenerWhenItTakesThem() {
        button("button", 0.1f, 0.1f);
        listen();
        touch(MotionEvent.ACTION_DOWN, 50, 60); // the button's
        touch(MotionEvent.ACTION_UP, 50, 60);
        // 150 is not above 200, so the listener refuses this touch.
        touch(MotionEvent.ACTION_DOWN, 150, 200); // refused: nothing more is told
        touch(MotionEvent.ACTION_MOVE, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        touch(MotionEvent.ACTION_DOWN, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 260, 200);
        touch(MotionEvent.ACTION_UP, 270, 200);
        assertEquals(List.of("button down", "button up", "button click", "down 150", "down 250",
                             "move 260", "up 270"), calls);
    }

    @Test
    public void eachFingerIsReleasedByItsIdAndACancelEndsThemAll() {
        // a spans 0 to 100, b 120 to 220 and c 240 to 340, all from y 40 to 90, so AT's first
        // three x values land on a, b and c.
        ScreenView.SButton a = button("a", 0, 0.1f);
        button("b", 0.3f, 0.1f);
        button("c", 0.6f, 0.1f);
        fingers(MotionEvent.ACTION_DOWN, 0, 0);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2);
        // Index 0 is finger 0, on a, so only a is released and clicked.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
        fingers(MotionEvent.ACTION_POINTER_UP, 1, 1, 2); // finger 2, now at index 1
        fingers(MotionEvent.ACTION_UP, 0, 1);
        assertEquals(List.of("a down", "b down", "c down", "a up", "a click", "c up", "c click",
                             "b up", "b click"), calls);

        // A cancel (a parent took the gesture) releases the pressed button, with no click, and
        // the listener's finger.
        calls.clear();
        listen();
        fingers(MotionEvent.ACTION_DOWN, 0, 0);
        // Finger 3 at x 300 is outside every button and is taken because 300 is above 200.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 3);
        fingers(MotionEvent.ACTION_CANCEL, 0, 0, 3);
        assertEquals(List.of("a down", "down 300", "up 300"), calls);
        assertFalse(a.pressed);
    }

    @Test
    public void circleAndScrollBarTakeTouchesOnTheirShapes() {
        listen();
        view.addDrawable(view.toCircle(0.5f, 0.3f, 0.1f, 0, true)); // centre 200, 120; radius 40
        // Offset -25,-15 from the centre is about 29 px away, inside the radius of 40.
        touch(MotionEvent.ACTION_DOWN, 175, 105); // on its upper left: the circle's
        touch(MotionEvent.ACTION_UP, 175, 105);
        // 250 is above 200, so the listener takes this touch; the circle's earlier touch never
        // reached the listener.
        touch(MotionEvent.ACTION_DOWN, 250, 170); // past its lower right: the listener's
        assertEquals(List.of("down 250"), calls);

        // A vertical bar 0.1 wide and 0.5 tall: a touch anywhere across it, 3/4 down, gives 0.75.
        ScreenView.SScrollBar bar = view.createScrollBar(0.1f, 0.1f, 0.1f, 0.5f, 0, 0);
        // Both sizes are ratios of the 400 px width: 0.1 gives 40 and 0.5 gives 200, so the bar
        // runs from y 40 to 240.
        assertEquals(40, bar.getW());
        assertEquals(200, bar.getH());
        view.addDrawable(bar);
        // (190 - 40) / 200 = 0.75.
        touch(MotionEvent.ACTION_DOWN, 75, 190);
        assertEquals(0.75f, bar.getValue(), 0.001f);
    }

    @Test
    public void textWidthCountsInlineImagesAndEscapes() {
        // Text itself measures 0 wide under Robolectric's default graphics: only images count.
        view.addImage(2, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        view.addImage(12, Bitmap.createBitmap(7, 10, Bitmap.Config.ARGB_8888));
        // %2 inserts the 20 px image registered under id 2.
        assertEquals(20, view.toText("a%2 b", 0.05f, 0).getW());
        // Two copies of image 2 plus image 12 give 20 + 20 + 7 = 47.
        assertEquals(47, view.toText("%2%2%12", 0.05f, 0).getW());
        // A backslash escapes the percent sign, so no image is inserted.
        assertEquals(0, view.toText("\\%2 100\\%", 0.05f, 0).getW());
        // The width is that of the widest line: the second line holds two images, 40 px.
        assertEquals(40, view.toText("%2\n%2 %2", 0.05f, 0).getW());
        // With a limit of 5 characters, "ab cd" fills the first line and "ef" wraps to the next.
        assertEquals("ab cd\nef", ScreenView.toMultiLine("ab cd ef", 5));
    }
}
