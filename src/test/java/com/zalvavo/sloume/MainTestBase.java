package com.zalvavo.sloume;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches Main as Android would, on a landscape 640x360 screen, and drives it with touches. Main
 * keeps its state in static fields: they are put back to their first values before each launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class MainTestBase {
    /** Screen points, as ratios of the width: a move touch on each half and a jump touch. */
    static final float[] LEFT = {0.25f, 0.45f}, RIGHT = {0.75f, 0.45f}, JUMP = {0.5f, 0.1f};
    private static Map<Field, Object> firstValues;

    ActivityController<Main> controller;
    Main main;
    ScreenView screen;
    private final float[][] fingers = new float[2][];

    @Before
    public void launch() throws Exception {
        if (firstValues == null) {
            firstValues = new HashMap<>();
            for (Field f : staticFields()) firstValues.put(f, f.get(null));
        } else {
            for (Field f : staticFields()) f.set(null, firstValues.get(f));
        }
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        screen = Main.screen;
        idle(100);
    }

    @After
    public void stopService() {
        BluetoothService service = field("mChatService");
        if (service != null) service.stop();
    }

    private static Iterable<Field> staticFields() {
        java.util.List<Field> list = new java.util.ArrayList<>();
        for (Field f : Main.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static <T> T field(String name) {
        return ReflectionHelpers.getStaticField(Main.class, name);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles tick by tick until the condition holds; fails past the limit. */
    static void idleUntil(long maxMs, java.util.function.BooleanSupplier condition) {
        for (long t = 0; !condition.getAsBoolean(); t += 40) {
            if (t > maxMs) throw new AssertionError("not reached in " + maxMs + " ms");
            idle(40);
            try {
                Thread.sleep(1); // lets the Bluetooth threads run
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches Main again, as after the app was closed, on the same stored data. */
    void relaunch() throws Exception {
        controller.pause().stop().destroy();
        launch();
    }

    /** The texts that the screen shows now. */
    java.util.List<String> texts() {
        java.util.List<String> list = new java.util.ArrayList<>();
        java.util.List<?> elements = ReflectionHelpers.getField(screen, "dElements");
        for (Object e : elements) {
            if (e instanceof ScreenView.SText) list.add(ReflectionHelpers.getField(e, "text"));
        }
        return list;
    }

    boolean shows(ScreenView.SDrawable element) {
        return ((java.util.List<?>) ReflectionHelpers.getField(screen, "dElements")).contains(element);
    }

    /** Settings, the score to win lowered to 1, back (which saves it). */
    void setScoreToWinToOne() {
        tap(Main.settings);
        while (Main.scoreToWin > 1) tap(Main.ptsMoins);
        main.onBackPressed();
    }

    /** From the title: 1 player, then the level; the tutorial flag is cleared first. */
    void startOnePlayerGame(ScreenView.SButton level) {
        Main.DB.sqlQuery("UPDATE `general` SET tutorial=0");
        openMenu();
        tap(Main.onePlayer);
        press(level);
    }

    static boolean gameOver() {
        return (boolean) field("endGame") && (int) field("victoryTime") <= 0
                && (int) field("endTime") <= -500;
    }

    /** Presses and releases a button where the app put it, then lets one tick run. */
    void tap(ScreenView.SButton button) {
        press(button);
        idle(40);
    }

    /** Presses and releases a button, with no tick after it (a serve starts at once). */
    void press(ScreenView.SButton button) {
        float x = button.posX + button.getW() / 2f, y = button.posY + button.getH() / 2f;
        send(MotionEvent.ACTION_DOWN, x, y);
        send(MotionEvent.ACTION_UP, x, y);
    }

    /** A touch on the screen at ratio coordinates, held for ms. */
    void touch(float[] at, long ms) {
        down(at);
        idle(ms);
        up(0);
    }

    void down(float[] at) {
        int index = fingers[0] == null ? 0 : 1;
        fingers[index] = at;
        multi(index == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, index);
    }

    void drag(float[] to) {
        fingers[0] = to;
        multi(MotionEvent.ACTION_MOVE, 0);
    }

    void up(int index) {
        boolean last = fingers[1 - index] == null;
        multi(last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, index);
        fingers[index] = null;
        if (index == 0 && !last) {
            fingers[0] = fingers[1];
            fingers[1] = null;
        }
    }

    private void multi(int action, int index) {
        int n = fingers[1] == null ? 1 : 2;
        int[] ids = new int[n];
        float[][] at = new float[n][];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            at[i] = new float[]{fingers[i][0] * screen.getWidth(), fingers[i][1] * screen.getWidth()};
        }
        fingers(screen, action, index, ids, at);
    }

    /** Sends one event of the fingers with these ids at these pixels; the action is on index. */
    static void fingers(ScreenView view, int action, int index, int[] ids, float[][] at) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, props,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        screen.onTouchEvent(e);
        e.recycle();
    }

    /**
     * The serve that lands on the far side (at x 0.61): right for 400 ms, left for 480 ms, then a
     * jump for 80 ms, from the start of a serve by player one.
     */
    void serveOver() {
        down(RIGHT);
        idle(400);
        up(0);
        down(LEFT);
        idle(480);
        up(0);
        down(JUMP);
        idle(80);
        up(0);
    }

    static int intOf(String table, String column, String where) {
        Cursor c = Main.DB.select(table, new String[]{column}, where);
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /** Touch to start: the menu of the number of players. */
    void openMenu() {
        send(MotionEvent.ACTION_DOWN, 320, 150);
        send(MotionEvent.ACTION_UP, 320, 150);
        idle(40);
    }
}
