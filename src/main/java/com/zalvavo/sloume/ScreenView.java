/*
 * ScreenView is an Android View that keeps an ordered list of drawable elements and a cache of
 * bitmaps under int keys, draws the elements in list order, and routes multi-touch events to them.
 * Positions and sizes passed to the factory methods are fractions of the view width, turned into
 * pixels by multiplying by getWidth() when each element is built, so elements are built once the
 * view has a size. onSizeChanged recycles the cache, drops every element and then calls the
 * OnLoadListener, which is the point where a caller builds its scene. On a press, elements are
 * asked from the last added to the first; the one that accepts is stored in a Pointer with the
 * pointer id and gets that finger's later move and release events. Touches no element takes go to
 * the OnMultiTouchListener. Text elements can embed cached images with "%<digits>" markers and
 * escape characters with a backslash.
 */
package com.zalvavo.sloume;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * La classe ScreenView est chargée d'afficher des éléments à l'écran et de
 * leur transmettre les événements tactiles.
 */
@SuppressLint("WrongCall")
public class ScreenView extends View {
    /**
     * The default listener rejects every free press (onMouseDown returns false), so those Pointers
     * are stored as not validated and their moves and releases are not forwarded. Passing null to
     * setOnMultiTouchListener instead marks free touches validated, but the null checks below then
     * skip every call.
     */
    private OnMultiTouchListener multiToucher = new OnMultiTouchListener() {
        public boolean onMouseDown(int touchId, float x, float y) {
            return false;
        }

        public void onMouseMove(int touchId, float x, float y) {}

        public void onMouseUp(int touchId, float x, float y) {}
    };
    /**
     * Set by the first onSizeChanged and not reset in this class; setOnLoadListener reads it to
     * decide whether to call the listener at once.
     */
    private boolean loaded = false;
    private OnLoadListener loader;

    /**
     * Bitmaps under int keys, read by SElement and SSprite when they are built and by the
     * "%<digits>" markers of SText when it draws; clear and setImage recycle what they remove.
     */
    private SparseArray<Bitmap> imgs = new SparseArray<>();
    /**
     * Draw order is list order: later entries are painted over earlier ones and are asked first on
     * a press.
     */
    private ArrayList<SDrawable> dElements = new ArrayList<>();
    /**
     * One entry per finger being tracked: added on ACTION_DOWN or ACTION_POINTER_DOWN, removed on
     * the matching up, emptied on ACTION_CANCEL and by resetTouchScreen.
     */
    private ArrayList<Pointer> MTList = new ArrayList<>();

    /**
     * Shared {@link Paint} object used to draw every element.
     */
    protected final Paint paint = new Paint();

    /**
     * getWidth() is 0 until the view is laid out, so elements built before then get zero positions
     * and sizes, and factories that create bitmaps are given a size of 0, which
     * Bitmap.createBitmap rejects.
     */
    public ScreenView(Context context) {
        super(context);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Return a multiLine String to be displayed by an object when called.
     *
     * @param text  User's Text to be made multiline
     * @param width Max String length on a single Line for this String
     * @return Input Text with some '\n' added
     */
    public static String toMultiLine(String text, final int width) {
        // Splits on single spaces only, so two spaces in a row give an empty word that still
        // counts one separator. Trace with width 6 and "aa bbb cc": "aa" makes curL 2, "bbb" makes
        // 2+3+1 = 6, which is not over 6, so a space is added; "cc" makes 6+2+1 = 9 > 6, so a
        // newline is added and curL restarts at 2, giving "aa bbb\ncc".
        String[] a = text.split(" ");
        String text2 = "";
        int curL = 0;
        for (int i = 0; i < a.length; i++) {
            int ii = a[i].length();
            // The +1 counts the space in front of every word except the first.
            curL = ii + curL + (i == 0 ? 0 : 1);
            // A first word longer than width also takes this branch, so the result then starts
            // with a newline.
            if (curL > width) {
                text2 += "\n";
                // The word starts the new line, so the running length restarts at its own length
                // and no space goes in front of it.
                curL = ii;
            } else if (i != 0) {
                text2 += " ";
            }
            text2 += a[i];
        }
        return text2;
    }

    /**
     * x, y and rayon are fractions of the view width; the two angles go through FMath.toDegrees
     * before Canvas.drawArc. This overload builds the arc with opaque false, so it never takes a
     * touch.
     */
    public void addArc(float x, float y, float rayon, float angleOffset,
                       float angleArc, int color) {
        addDrawable(toArc(x, y, rayon, angleOffset, angleArc, color));
    }

    public void addArc(float x, float y, float rayon, float angleOffset,
                       float angleArc, int color, final boolean opaque) {
        addDrawable(toArc(x, y, rayon, angleOffset, angleArc, color, opaque));
    }

    /**
     * Without the opaque flag the circle is built with opaque false and lets every touch pass to
     * the elements beneath it or to the multi-touch listener.
     */
    public void addCircle(float x, float y, final float rayon, final int color) {
        addDrawable(toCircle(x, y, rayon, color));
    }

    public void addCircle(float x, float y, final float rayon, final int color,
                          final boolean opaque) {
        addDrawable(toCircle(x, y, rayon, color, opaque));
    }

    public void addCustom(final CustomListener custom) {
        addDrawable(new SCustom(custom));
    }

    /**
     * Appends at the end, so the new element is drawn on top and is the first asked on a press. No
     * invalidate() is called here, so the screen changes on the next redraw.
     */
    public void addDrawable(SDrawable sDrawable) {
        dElements.add(sDrawable);
    }

    /**
     * The int is read as a key of the image cache (SElement calls imgs.get), so a bitmap has to be
     * stored under it first with addImage or setImage; a missing key leaves the element holding
     * null. The alpha here is 255.
     */
    public void addElement(final int res, float x, float y) {
        addElement(res, x, y, 255);
    }

    /**
     * Alpha is passed to Paint.setAlpha before drawing, so 0 to 255 is the useful range.
     */
    public void addElement(final int res, float x, float y, final int alpha) {
        addDrawable(new SElement(res, x, y, alpha));
    }

    public void addFrame(final float x, float y, float w, float h, float bSize,
                         float fBorder, int colorFront, int colorBack) {
        addDrawable(toFrame(x, y, w, h, bSize, fBorder, colorFront, colorBack));
    }

    public void addFrame(float x, float y, float w, float h, float bSize,
                         float fBorder, int colorFront, int colorBack, final boolean opaque) {
        addDrawable(toFrame(x, y, w, h, bSize, fBorder, colorFront, colorBack,
                opaque));
    }

    /**
     * Loads the drawable resource res, scales it to width (a fraction of the view width) with its
     * aspect ratio kept, and stores it under key.
     */
    public void addImage(final int key, final int res, float width) {
        addImage(key, toImage(res, width));
    }

    public void addImage(final int key, final int res, float width,
                         final int alpha) {
        addImage(key, toImage(res, width, alpha));
    }

    /**
     * SparseArray.put replaces any bitmap under the same key without recycling it; setImage is the
     * variant that recycles the previous one. Bitmaps stored here are recycled later by clear.
     */
    public void addImage(final int key, Bitmap bitmap) {
        imgs.put(key, bitmap);
    }

    public void addRectangle(final float x, final float y, final float w,
                             final float h, final int color) {
        addDrawable(toRectangle(x, y, w, h, color));
    }

    public void addRectangle(final float x, float y, float w, float h,
                             final int color, final boolean opaque) {
        addDrawable(toRectangle(x, y, w, h, color, opaque));
    }

    /**
     * res is a key of the image cache, as in addElement, and the sprite's alpha is 255.
     */
    public void addSprite(int res, float x, float y, float xPosS, float yPosS,
                          float w, float h) {
        addSprite(res, x, y, xPosS, yPosS, w, h, 255);
    }

    public void addSprite(int res, float x, float y, float xPosS, float yPosS,
                          float w, float h, final int alpha) {
        addDrawable(new SSprite(res, x, y, xPosS, yPosS, w, h, alpha));
    }

    /**
     * Defaults to opaque black (0xFF000000) and alignment 0, which is SText.LEFT. The returned
     * SText is the instance already in the draw list.
     */
    public SText addText(float x, float y, String s, float height) {
        return addText(x, y, s, height, 0xFF000000);
    }

    public SText addText(float x, float y, String s, float height, int color) {
        return addText(x, y, s, height, color, 0);
    }

    public SText addText(float x, float y, final String s, float height,
                         int color, int align) {
        return addText(x, y, s, height, color, align, Typeface.DEFAULT);
    }

    /**
     * Unlike the create methods, the text is both built and put in the draw list; the returned
     * handle lets a caller change or remove it.
     */
    public SText addText(float x, float y, final String s, float height,
                         int color, int align, Typeface family) {
        final SText text = new SText(x, y, s, height, color, align, family);
        addDrawable(text);
        return text;
    }

    /**
     * Every cached bitmap is recycled, including those a caller passed in through addImage, so the
     * cache owns what it holds. The elements are dropped in the same call, which keeps the drawn
     * elements from painting a recycled bitmap; the touch list is left as it is.
     */
    public void clear() {
        for (int i = 0; i < imgs.size(); i++) {
            imgs.valueAt(i).recycle();
        }
        imgs.clear();
        dElements.clear();
    }

    /**
     * None of the createButton methods adds the button to the screen; the caller passes the result
     * to addDrawable. With one image the same bitmap is used for the normal and the pressed state.
     */
    public SButton createButton(final int normal, final float width, float x, float y) {
        return createButton(toImage(normal, width), x, y);
    }

    public SButton createButton(final int normal, final int touch,
                                final float width, float x, float y) {
        return createButton(toImage(normal, width), toImage(touch, width), x, y);
    }

    /**
     * Because both states share one Bitmap, setNormal and setTouch compare the references first
     * and recycle nothing while they are the same object.
     */
    public SButton createButton(final Bitmap current, float x, float y) {
        return createButton(current, current, x, y);
    }

    public SButton createButton(final Bitmap normal, final Bitmap touch,
                                float x, float y) {
        // x and y are fractions of the view width; the SButton constructor multiplies them by
        // getWidth().
        return new SButton(normal, touch, x, y);
    }

    public SButton createButton(final String text, final int normal,
                                final int touch, final int textColor, float x, float y, float w,
                                float h, float fontSize) {
        // One SText is built at (0, 0), centred, with fontSize times the view width as its pixel
        // size, and is then painted into both state images.
        final SText sText = toText(text, fontSize, textColor);
        // Each background is stretched to w by h (fractions of the view width) without keeping its
        // aspect ratio, and the text is drawn into those bitmaps, so the text is part of the
        // button's images.
        return createButton(toTextButton(toImage(normal, w, h), sText),
                toTextButton(toImage(touch, w, h), sText), x, y);
    }

    public SButton createButton(final String text, final int normal,
                                final int touch, final int textColor, Typeface family, float x,
                                float y, float w, float h, float fontSize) {
        final SText sText = toText(text, fontSize, textColor, family);
        return createButton(toTextButton(toImage(normal, w, h), sText),
                toTextButton(toImage(touch, w, h), sText), x, y);
    }

    public SButton createButton(String bname, final int normal,
                                final int touch, final SText sText, float x, float y, float w, float h) {
        // The given SText only supplies the text, size, colour and typeface; toTextButton draws a
        // new centred copy into each background.
        return createButton(toTextButton(toImage(normal, w, h), sText),
                toTextButton(toImage(touch, w, h), sText), x, y);
    }

    /**
     * The bar starts at progress 0. Like the buttons, the result is not added to the draw list.
     */
    public SDragBar createDragBar(float x, float y, float w, float h,
                                  int barColor, int tokenColor) {
        return createDragBar(x, y, w, h, barColor, tokenColor, 0);
    }

    public SDragBar createDragBar(float x, float y, float w, float h,
                                  int barColor, int tokenColor, float progress) {
        // With color first, these calls match the Bitmap-returning toRectangle(int, float, float),
        // not the SRectangle one. The token is w/40 wide and h tall and the bar is w wide and h/2
        // tall; on a 1000 px wide view, w 0.5 and h 0.1 give a 13 x 100 token (12.5 rounded) and a
        // 500 x 50 bar.
        return createDragBar(x, y,
                toRectangle(tokenColor, w / 40, h),
                toRectangle(barColor, w, h / 2),
                progress);
    }

    public SDragBar createDragBar(float x, float y, Bitmap bmToken, Bitmap bmBar) {
        return createDragBar(x, y, bmToken, bmBar, 0);
    }

    /**
     * The two bitmaps belong to the bar from now on: SDragBar.delete recycles both.
     */
    public SDragBar createDragBar(float x, float y, Bitmap bmToken, Bitmap bmBar, float progress) {
        return new SDragBar(x, y, bmToken, bmBar, progress);
    }

    public SScrollBar createScrollBar(float x, float y, float w, float h,
                                      int barColor, int tokenColor) {
        // Starts at progress 0 and, like createDragBar, returns without adding the bar to the draw
        // list.
        return createScrollBar(x, y, w, h, barColor, tokenColor, 0);
    }

    public SScrollBar createScrollBar(float x, float y, float w, float h,
                                      int barColor, int tokenColor, float progress) {
        // The vertical counterpart of createDragBar: the token is w wide and h/40 tall; the bar is
        // w/2 wide and h tall.
        return createScrollBar(x, y,
                toRectangle(tokenColor, w, h / 40),
                toRectangle(barColor, w / 2, h),
                progress);
    }

    public SScrollBar createScrollBar(float x, float y, Bitmap bmToken, Bitmap bmBar) {
        return createScrollBar(x, y, bmToken, bmBar, 0);
    }

    /**
     * The bitmaps pass to the scroll bar; SScrollBar.delete recycles both.
     */
    public SScrollBar createScrollBar(float x, float y, Bitmap bmToken, Bitmap bmBar, float progress) {
        return new SScrollBar(x, y, bmToken, bmBar, progress);
    }

    public SSwitch createSwitch(int toEnable, int toDisable, final float width,
                                float x, float y) {
        // The switch starts off (onn false), and every overload taking resource ids scales each
        // image to width with its aspect ratio kept.
        return createSwitch(toEnable, toDisable, false, width, x, y);
    }

    public SSwitch createSwitch(int toEnable, int toDisable, int enable,
                                final float width, float x, float y) {
        return createSwitch(toEnable, toDisable, enable, false, width, x, y);
    }

    public SSwitch createSwitch(int toEnable, int toDisable, int enable,
                                int disable, final float width, float x, float y) {
        return createSwitch(toEnable, toDisable, enable, disable, false, width,
                x, y);
    }

    /**
     * The four resources map in order to toEnable, toDisable, enable and disable of the Bitmap
     * overload, and each one is scaled separately by toImage.
     */
    public SSwitch createSwitch(int normal1, int normal2, int touch1, int touch2,
                                boolean onn, final float width, float x, float y) {
        return createSwitch(toImage(normal1, width), toImage(normal2, width),
                toImage(touch1, width), toImage(touch2, width), onn, x, y);
    }

    public SSwitch createSwitch(int toEnable, int toDisable, int enable,
                                boolean onn, final float width, float x, float y) {
        return createSwitch(toImage(toEnable, width), toImage(toDisable, width),
                toImage(enable, width), onn, x, y);
    }

    public SSwitch createSwitch(int toEnable, int toDisable,
                                boolean onn, final float width, float x, float y) {
        return createSwitch(toImage(toEnable, width),
                toImage(toDisable, width), onn, x, y);
    }

    /**
     * Starts off, and the pressed images are picked by the two-bitmap overload at the end of this
     * list.
     */
    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable, float x,
                                float y) {
        return createSwitch(toEnable, toDisable, false, x, y);
    }

    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable,
                                Bitmap enable, float x, float y) {
        return createSwitch(toEnable, toDisable, enable, false, x, y);
    }

    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable,
                                Bitmap enable, Bitmap disable, float x, float y) {
        return createSwitch(toEnable, toDisable, enable, disable, false, x, y);
    }

    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable,
                                Bitmap enable, Bitmap disable, boolean onn, float x, float y) {
        // Only this overload builds the SSwitch; every other one fills in the missing images or
        // the start state and ends here.
        return new SSwitch(toEnable, toDisable, enable, disable, onn, x, y);
    }

    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable,
                                Bitmap enable, boolean onn, float x, float y) {
        // One pressed image is shared by both states.
        return createSwitch(toEnable, toDisable, enable, enable, onn, x, y);
    }

    public SSwitch createSwitch(Bitmap toEnable, Bitmap toDisable,
                                boolean onn, float x, float y) {
        // The pressed images are swapped: while on, pressing shows toDisable, and while off,
        // pressing shows toEnable, so a press shows the state the switch moves to on release.
        return createSwitch(toEnable, toDisable, toDisable, toEnable, onn, x, y);
    }

    /**
     * Since every element measures y in units of the view width, this is the y of the bottom edge.
     * A 1080 x 1920 view gives 1.777…; before layout the width is 0 and the float division gives
     * NaN or infinity.
     */
    public float getRapportY() {
        return (float) getHeight() / getWidth();
    }

    /**
     * Return the Bitmap associated to the given key, or null.
     *
     * @param key key of a Bitmap cached in this view.
     * @return the Bitmap, or null
     */
    public Bitmap imageOf(final int key) {
        // Returns null when nothing is stored under key (SparseArray.get with no default).
        return imgs.get(key);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Elements are drawn from first to last, so the last added ends up on top, the same order the
     * touch search walks in reverse.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dElements.size(); i++) {
            dElements.get(i).onDraw(canvas);
        }
    }

    /**
     * Recycle the cached images and notify the load listener of the new size.
     */
    @Override
    public void onSizeChanged(int w, int h, int w2, int h2) {
        // Element positions were multiplied by the old width, so everything is dropped and the
        // cached bitmaps recycled before the listener is asked to rebuild with the new w and h.
        clear();
        // Marked before the call so a listener registered later is also called at once by
        // setOnLoadListener.
        loaded = true;
        if (loader != null) loader.onLoad(this, w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The pointer index carried by the action. The pointer's id at that index is the value
        // stored as touchId on press and compared on move and release, since indices shift when
        // another finger lifts.
        final int index = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // A primary and a secondary finger are handled alike; only the pointer index decoded above
        // tells which finger changed.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The list is searched from the newest entry for the one whose touchId equals this
                // finger's pointer id; the search starts at 0 when nothing matches.
                int ind = 0;
                for (int j = MTList.size() - 1; j >= 0; j--) {
                    if (MTList.get(j).touchId == e.getPointerId(index)) {
                        ind = j;
                        break;
                    }
                }
                // False only when the list is empty, so an up with no tracked touch is ignored.
                if (ind < MTList.size()) {
                    // A free touch gets onMouseUp only if its press was accepted, and is reported
                    // with the Pointer's own id, the same value onMouseDown got, not the
                    // MotionEvent pointer id.
                    if (MTList.get(ind).inClick == null) {
                        if (MTList.get(ind).validated && multiToucher != null)
                            multiToucher.onMouseUp(MTList.get(ind).id,
                                    e.getX(index), e.getY(index));
                    } else MTList.get(ind).inClick.onTouchUp(e, index);
                    // The finger is forgotten after its release, so a later press that reuses the
                    // same pointer id starts a new entry.
                    MTList.remove(ind);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Elements are asked from the top of the draw order down, and the first to return
                // true takes the finger; those below are not asked. The Pointer for an element is
                // marked validated.
                boolean pass = false;
                for (int j = dElements.size() - 1; j >= 0; j--) {
                    SDrawable sD = dElements.get(j);
                    if (sD.onTouchDown(e, index)) {
                        MTList.add(new Pointer(sD, e.getPointerId(index), true));
                        pass = true;
                        break;
                    }
                }
                // No element took the finger, so it is tracked as a free touch whether or not the
                // listener accepts it.
                if (!pass) {
                    // The arguments are evaluated before the Pointer is built, so onMouseDown sees
                    // the current autoInc, and that same value then becomes the new Pointer's id
                    // when its field initialiser runs autoInc++. The listener's answer becomes
                    // validated; a null listener counts as accepted.
                    MTList.add(new Pointer(null, e.getPointerId(index),
                            multiToucher == null ||
                                    multiToucher.onMouseDown(Pointer.autoInc, e.getX(index), e.getY(index))));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // One ACTION_MOVE carries all fingers, so for each tracked touch the current index
                // is looked up by pointer id; a tracked id missing from the event gets no call.
                for (int j = 0; j < MTList.size(); j++) {
                    SDrawable sD = MTList.get(j).inClick;
                    int touchId = MTList.get(j).touchId;
                    for (int k = 0; k < e.getPointerCount(); k++) {
                        if (e.getPointerId(k) == touchId) {
                            if (sD == null) {
                                if (MTList.get(j).validated && multiToucher != null)
                                    multiToucher.onMouseMove(MTList.get(j).id, e.getX(k), e.getY(k));
                            } else sD.onTouchMove(e, k);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away: every tracked touch ends, with no click.
                for (Pointer p : MTList) {
                    // A pressed button goes back to its normal image without any listener call;
                    // other elements that took a finger get no notice.
                    if (p.inClick instanceof SButton) ((SButton) p.inClick).unPress();
                    else if (p.inClick == null && p.validated && multiToucher != null) {
                        // Indices are looked up by pointer id, because the event's order of
                        // fingers may differ from the order they were pressed.
                        final int k = e.findPointerIndex(p.touchId);
                        multiToucher.onMouseUp(p.id, e.getX(k), e.getY(k));
                    }
                }
                MTList.clear();
                break;
        }
        // Returning true for every action, including ACTION_DOWN, keeps the view receiving the
        // rest of each gesture.
        return true;
    }

    /**
     * Drops the elements but keeps the cached bitmaps, unlike clear. Touches still tracked keep
     * their element; a removed SButton will not fire onClick because isInside checks that the
     * button is still in the list.
     */
    public void removeAll() {
        dElements.clear();
        invalidate();
    }

    public void removeImage(final int key) {
        // Removes the key without recycling the bitmap.
        imgs.delete(key);
    }

    public void resetTouchScreen() {
        // Forgets every tracked touch with no callbacks, so the ups that follow find no entry and
        // are ignored.
        MTList.clear();
    }

    /**
     * Same scaling as addImage, but any bitmap already under key is recycled first.
     */
    public void setImage(final int key, final int res, float width) {
        setImage(key, toImage(res, width));
    }

    public void setImage(final int key, final int res, float width, final int alpha) {
        setImage(key, toImage(res, width, alpha));
    }

    /**
     * SElement and SSprite copy the bitmap reference when built, so this change reaches them only
     * if they are built afterwards; SText markers look the key up each time they draw or measure.
     */
    public void setImage(final int key, Bitmap bitmap) {
        final Bitmap previous = imgs.get(key);
        if (previous != null) previous.recycle();
        imgs.put(key, bitmap);
    }

    /**
     * If the view already has a size, the listener is called at once with the current width and
     * height, so registering after layout still builds the scene; otherwise the call comes from
     * onSizeChanged.
     */
    public void setOnLoadListener(final OnLoadListener listener) {
        loader = listener;
        if (loaded) listener.onLoad(this, getWidth(), getHeight());
    }

    public void setOnMultiTouchListener(final OnMultiTouchListener listener) {
        multiToucher = listener;
    }

    /**
     * Built without being added; opaque false means the arc takes no touches.
     */
    public SArc toArc(float x, float y, final float rayon, float angle,
                      float tangle, final int color) {
        return toArc(x, y, rayon, angle, tangle, color, false);
    }

    public SArc toArc(float x, float y, final float rayon, float angle,
                      float tangle, final int color, final boolean opaque) {
        // As in addArc, the position and radius are fractions of the view width and the angles are
        // converted by FMath.toDegrees when drawn.
        return new SArc(x, y, rayon, angle, tangle, color, opaque);
    }

    public SCircle toCircle(float x, float y, final float rayon, final int color) {
        return toCircle(x, y, rayon, color, false);
    }

    public SCircle toCircle(float x, float y, final float rayon,
                            final int color, final boolean opaque) {
        return new SCircle(x, y, rayon, color, opaque);
    }

    /**
     * Builds an image element from a cache key with alpha 255 without adding it to the draw list.
     */
    public SElement toElement(final int res, float x, float y) {
        return new SElement(res, x, y, 255);
    }

    public SElement toElement(final int res, float x, float y, final int alpha) {
        return new SElement(res, x, y, alpha);
    }

    /**
     * bSize becomes the SFrame's border thickness and fBorder its corner radius, colorFront the
     * fill and colorBack the outline, as SFrame.onDraw uses them.
     */
    public SFrame toFrame(float x, final float y, float w, float h,
                          float bSize, float fBorder, final int colorFront,
                          final int colorBack) {
        return toFrame(x, y, w, h, bSize, fBorder, colorFront, colorBack, false);
    }

    public SFrame toFrame(float x, float y, float w, float h, float bSize,
                          float fBorder, int colorFront, int colorBack, final boolean opaque) {
        return new SFrame(x, y, w, h, bSize, fBorder, colorFront, colorBack, opaque);
    }

    /**
     * Return the Bitmap of a drawable resource, scaled to the given width
     * ratio while keeping its proportions.
     *
     * @param res a Drawable resource to make a Bitmap out of.
     * @return A Bitmap, modified to fit current screen Dimension.
     */
    public Bitmap toImage(final int res, float width) {
        // The resource has to be a BitmapDrawable for this cast to succeed. One factor scales both
        // axes: on a 1080 px view, width 0.25 gives 270 px, so a 540 x 300 source gets f = 0.5 and
        // becomes 270 x 150.
        Bitmap bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(res)).getBitmap();
        Matrix m = new Matrix();
        float f = (float) toScreen(width) / bitmap.getWidth();
        m.postScale(f, f);
        // Filtering is off (false), and createBitmap applies the matrix over the whole source
        // area.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }

    public Bitmap toImage(final int res, float width, float height) {
        Bitmap bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(res)).getBitmap();
        Matrix m = new Matrix();
        // The two axes are scaled apart, so the image is stretched to exactly width by height and
        // the aspect ratio is not kept.
        m.postScale((float) toScreen(width) / bitmap.getWidth(),
                (float) toScreen(height) / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, false);
    }

    public Bitmap toImage(final int res, float width, float height, final int alpha) {
        // The drawable is painted into a new blank ARGB_4444 bitmap, which works for any Drawable
        // type, not only bitmap drawables.
        Bitmap bitmap = Bitmap.createBitmap(toScreen(width), toScreen(height), Bitmap.Config.ARGB_4444);
        Drawable dr = getContext().getResources().getDrawable(res);
        dr.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // setAlpha is set on the drawable before drawing, so the alpha ends up in the pixels of
        // the result.
        dr.setAlpha(alpha);
        dr.draw(new Canvas(bitmap));
        return bitmap;
    }

    public Bitmap toImage(final int res, float width, final int alpha) {
        BitmapDrawable drawing = (BitmapDrawable) getContext().getResources().getDrawable(res);
        int widthF = toScreen(width);
        // The height fraction is derived from the source aspect ratio: with width 0.25 and a 540 x
        // 300 source it is 0.25 * 300 / 540 ≈ 0.139, which on a 1080 px view rounds to 150 px
        // against a width of 270 px.
        int heightF = toScreen(width * drawing.getBitmap().getHeight() / drawing.getBitmap().getWidth());
        Bitmap bitmap = Bitmap.createBitmap(widthF, heightF, Bitmap.Config.ARGB_4444);
        drawing.setBounds(0, 0, widthF, heightF);
        drawing.setAlpha(alpha);
        drawing.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The target height is still a fraction of the view width. One factor scales both axes, so the
     * width follows the source aspect ratio.
     */
    public Bitmap toImageH(final int res, float height) {
        Bitmap bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(res)).getBitmap();
        Matrix m = new Matrix();
        float f = (float) toScreen(height) / bitmap.getHeight();
        m.postScale(f, f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }

    /**
     * The inverse of toScreen: a pixel length becomes a fraction of the view width, e.g. 270 /
     * 1080 = 0.25. It is used where an SText constructor multiplies by the width again.
     */
    public float toRatio(float w) {
        return w / getWidth();
    }

    /**
     * Return a Bitmap filled with the given color, sized from width and
     * height ratios.
     *
     * @return A Bitmap, modified to fit current screen Dimension.
     */
    public Bitmap toRectangle(final int color, float width, float height) {
        // A solid block of one colour in ARGB_4444, sized by two fractions of the view width; the
        // drag bar and scroll bar factories build their token and bar with it.
        Bitmap bitmap = Bitmap.createBitmap(toScreen(width), toScreen(height), Bitmap.Config.ARGB_4444);
        Paint paint = new Paint();
        paint.setColor(color);
        // A local Paint is used, so the shared paint field keeps its state.
        new Canvas(bitmap).drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        return bitmap;
    }

    public SRectangle toRectangle(final float x, final float y, final float w,
                                  final float h, final int color) {
        return toRectangle(x, y, w, h, color, false);
    }

    public SRectangle toRectangle(final float x, float y, float w, float h,
                                  final int color, final boolean opaque) {
        return new SRectangle(x, y, w, h, color, opaque);
    }

    /**
     * Return the screen-pixel length according to a float ratio of the view
     * width.
     *
     * @param ratio fraction of the view width
     * @return the screen-pixel length representing the input ratio.
     */
    public int toScreen(float ratio) {
        // Rounds to the nearest pixel: 0.25 on a 1080 px view gives 270; on a view not yet laid
        // out every result is 0.
        return Math.round(ratio * getWidth());
    }

    public SText toText(float x, float y, final String text,
                        float fontSizeRatio, final int color, final int align,
                        final Typeface family) {
        return new SText(x, y, text, fontSizeRatio, color, align, family);
    }

    public SText toText(final String text, float fontSizeRatio, final int color) {
        return toText(text, fontSizeRatio, color, Typeface.DEFAULT);
    }

    public SText toText(final String text, float fontSizeRatio,
                        final int color, final Typeface family) {
        // Position (0, 0) with CENTER alignment suits toTextButton, which reads only the text,
        // size, colour and family of the SText it is given.
        return new SText(0, 0, text, fontSizeRatio, color, SText.CENTER, family);
    }

    public Bitmap toTextButton(Bitmap button, SText text) {
        // Uses a 10 px border, which moves the text up by 5 px from the exact vertical centre.
        return toTextButton(button, text, 10);
    }

    public Bitmap toTextButton(Bitmap button, SText text, int border) {
        // The width and size are turned back into fractions because the SText constructor
        // multiplies by the view width. With a 100 px tall button, 40 px font and border 10, the
        // top is (100 - 40 - 10) / 2 = 25 px and the baseline at 25 + 40 = 65 px; CENTER places
        // the line's middle at half the button width.
        new SText(toRatio(button.getWidth()) / 2, toRatio(button.getHeight() - text.fontSize - border) / 2,
                text.text, toRatio(text.fontSize), text.color, SText.CENTER, text.family)
                .onDraw(new Canvas(button));
        // The text is drawn into the bitmap that was passed in, and that same object is returned.
        return button;
    }

    /**
     * Basic element drawn on the view and notified of touch events.
     */
    abstract class SDrawable {
        /**
         * Position float X du drawable.
         */
        protected float posX;
        /**
         * Position float Y du drawable.
         */
        protected float posY;

        /**
         * The box is half-open in pixels, [posX, posX + W) by [posY, posY + H); for arcs and
         * circles it is the bounding square, so its corners count as inside.
         */
        protected boolean contains(MotionEvent e, int i) {
            return e.getX(i) >= posX && e.getY(i) >= posY &&
                    e.getX(i) < posX + getW() && e.getY(i) < posY + getH();
        }

        abstract int getH();

        abstract int getW();

        abstract void onDraw(Canvas canvas);

        /**
         * Returning true takes the finger: this element then gets that finger's moves and its
         * release, and elements below are not asked.
         */
        abstract boolean onTouchDown(MotionEvent e, int i);

        abstract void onTouchMove(MotionEvent e, int i);

        abstract void onTouchUp(MotionEvent e, int i);
    }

    private static class Pointer {
        /**
         * One counter shared by every view in the process; it is never reset, so ids keep growing.
         */
        public static int autoInc;
        /**
         * id is the value reported to the multi-touch listener; touchId is the MotionEvent pointer
         * id used to find the finger in later events.
         */
        public final int id = autoInc++, touchId;
        /**
         * The element that took the finger, or null for a free touch.
         */
        public final SDrawable inClick;
        /**
         * True when an element took the finger or the listener accepted the press; only validated
         * free touches get onMouseMove and onMouseUp.
         */
        public final boolean validated;

        public Pointer(SDrawable sD, int touchId, boolean validated) {
            inClick = sD;
            this.touchId = touchId;
            this.validated = validated;
        }
    }

    public class SArc extends SDrawable {
        /**
         * Ouverture du drawable.
         */
        private float dtheta, radius, theta0;
        private int color;
        private boolean opaque;
        private RectF zoneDessin;

        public SArc(float x, float y, final float rayon, float angle,
                    float tangle, final int color, final boolean opaque) {
            super();
            final int wid = getWidth();
            // x and y are the centre as fractions of the width; posX and posY are the top-left
            // corner of the bounding square, radius rayon wide.
            posX = (x - rayon) * wid;
            posY = (y - rayon) * wid;
            radius = rayon * wid;
            theta0 = angle;
            dtheta = tangle;
            this.color = color;
            this.opaque = opaque;
            // The oval given to drawArc is the bounding square, so the arc lies on the circle of
            // that radius.
            zoneDessin = new RectF(posX, posY, (x + rayon) * wid, (y + rayon) * wid);
        }

        public void delete() {
        }

        public int getH() {
            // The radius is rounded before doubling, so a 12.6 px radius gives a 26 px box.
            return Math.round(radius) * 2;
        }

        public int getW() {
            return getH();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            paint.setColor(color);
            // With useCenter true, the arc is filled as a wedge through the centre, in the shared
            // paint's current style.
            canvas.drawArc(zoneDessin, FMath.toDegrees(theta0), FMath.toDegrees(dtheta), true, paint);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // The hit test is the bounding square, not the wedge, so a press on an empty part of
            // the square still counts when opaque.
            return opaque && contains(e, i);
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }
    }

    public class SButton extends SDrawable {
        /**
         * The hit box is stored at the moment of the press and used by isInside at release, so a
         * click is judged against the area the button held when it was pressed.
         */
        protected float hitX, hitY, hitW, hitH;
        protected Bitmap normalImage, touchImage, currentImage;
        protected OnClickListener clickListener;
        protected boolean pressed;

        public SButton(final Bitmap normal, final Bitmap touch, float x, float y) {
            super();
            // The button starts in its normal image; touchImage may be the same Bitmap object.
            normalImage = currentImage = normal;
            touchImage = touch;
            posX = x * getWidth();
            posY = y * getWidth();
        }

        protected boolean isInside(MotionEvent e, int i) {
            // The dElements.contains check means a button taken out of the draw list while pressed
            // gives no onClick on release.
            return e.getX(i) >= hitX && e.getY(i) >= hitY &&
                    e.getX(i) < hitX + hitW && e.getY(i) < hitY + hitH &&
                    dElements.contains(this);
        }

        @Override
        public int getH() {
            // Size follows the image shown, so it may differ between the normal and the pressed
            // state.
            return currentImage.getHeight();
        }

        @Override
        public int getW() {
            return currentImage.getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            canvas.drawBitmap(currentImage, posX, posY, paint);
        }

        @Override
        protected boolean onTouchDown(MotionEvent e, int i) {
            // The press is tested against the normal image; after the switch, hitW and hitH take
            // the pressed image's size because getW and getH now read touchImage.
            if (contains(e, i)) {
                currentImage = touchImage;
                hitX = posX;
                hitY = posY;
                hitW = getW();
                hitH = getH();
                pressed = true;
                if (clickListener != null)
                    clickListener.onTouchDown(this, e.getX(i), e.getY(i));
                // Redraws the view so the pressed image appears.
                invalidate();
                return true;
            }
            return false;
        }

        @Override
        protected void onTouchMove(MotionEvent e, int i) {
            if (clickListener != null)
                clickListener.onTouchMove(this, e.getX(i), e.getY(i));
        }

        @Override
        protected void onTouchUp(MotionEvent e, int i) {
            // onTouchUp is reported on every release; onClick needs the button still pressed and
            // the finger inside the stored hit box.
            if (clickListener != null) {
                clickListener.onTouchUp(this, e.getX(i), e.getY(i));
                if (pressed && isInside(e, i)) clickListener.onClick(this);
            }
            // pressed is false after unPress, so a release that follows a cancel leaves the image
            // alone.
            if (pressed) {
                pressed = false;
                currentImage = normalImage;
                invalidate();
            }
        }

        public void setNormal(final Bitmap n) {
            // The old normal image is recycled unless it is also the pressed image; there is no
            // invalidate, so the change shows on the next redraw.
            if (touchImage != normalImage) normalImage.recycle();
            normalImage = n;
            // During a press the pressed image stays shown, and the new normal image appears at
            // release.
            if (!pressed) currentImage = n;
        }

        public void setOnClickListener(final OnClickListener l) {
            clickListener = l;
        }

        public void setPos(float x, float y) {
            // setX and setY each multiply by the view width and call invalidate().
            setX(x);
            setY(y);
        }

        public void setTouch(final Bitmap t) {
            // Same as setNormal: the old pressed image is recycled only if it is not also the
            // normal image.
            if (normalImage != touchImage) touchImage.recycle();
            touchImage = t;
            if (pressed) currentImage = t;
        }

        public void setX(float x) {
            posX = x * getWidth();
            invalidate();
        }

        public void setY(float y) {
            posY = y * getWidth();
            invalidate();
        }

        /**
         * Called on ACTION_CANCEL to return to the normal image with no listener calls.
         */
        public void unPress() {
            pressed = false;
            currentImage = normalImage;
            invalidate();
        }
    }

    public class SCircle extends SDrawable {
        /**
         * Rayon du drawable.
         */
        private float radius;
        private int color;
        private boolean opaque;

        public SCircle(float x, float y, final float rayon, final int color,
                       final boolean opaque) {
            super();
            final int w = getWidth();
            // posX and posY are the top-left of the square bounding the circle, as in SArc.
            posX = (x - rayon) * w;
            posY = (y - rayon) * w;
            radius = rayon * w;
            this.color = color;
            this.opaque = opaque;
        }

        public void delete() {
        }

        public int getH() {
            return Math.round(radius) * 2;
        }

        public int getW() {
            return getH();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            paint.setColor(color);
            Paint.Style t = paint.getStyle();
            // Drawn in the shared paint's current style at full alpha in the element's colour.
            canvas.drawCircle(posX + radius, posY + radius, radius, paint);
            paint.setStyle(t);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // The hit test uses the bounding square, as in SArc.
            return opaque && contains(e, i);
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }
    }

    public class SFrame extends SDrawable {
        private int width, height, lBorder, rBorder, color, bColor;
        private boolean opaque;

        /**
         * The arguments are turned into pixels here: x and y by the width, sizes by toScreen, so
         * sizes are rounded to whole pixels.
         */
        public SFrame(float x, float y, final float width, final float height,
                      final float lBorder, final float rBorder, final int color,
                      final int bColor, final boolean opaque) {
            super();
            final int w = getWidth();
            posX = x * w;
            posY = y * w;
            this.width = toScreen(width);
            this.height = toScreen(height);
            this.lBorder = toScreen(lBorder);
            this.rBorder = toScreen(rBorder);
            this.color = color;
            this.bColor = bColor;
            this.opaque = opaque;
        }

        public void delete() {
        }

        public int getH() {
            return height;
        }

        public int getW() {
            return width;
        }

        /**
         * Paint order builds a rounded box with an outline: discs of radius rBorder in bColor at
         * the four corners, smaller discs of radius rBorder - lBorder in color on top to leave a
         * ring, three rectangles in color for the body, then four strips lBorder thick in bColor
         * along the straight edges. With 200 x 100, rBorder 20 and lBorder 4, the ring and the
         * edge strips are 4 px wide.
         */
        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            paint.setColor(bColor);
            canvas.drawCircle(posX + rBorder, posY + rBorder, rBorder, paint);
            canvas.drawCircle(posX + width - rBorder, posY + rBorder, rBorder, paint);
            canvas.drawCircle(posX + rBorder, posY + height - rBorder, rBorder, paint);
            canvas.drawCircle(posX + width - rBorder, posY + height - rBorder, rBorder, paint);
            paint.setColor(color);
            canvas.drawCircle(posX + rBorder, posY + rBorder, rBorder - lBorder, paint);
            canvas.drawCircle(posX + width - rBorder, posY + rBorder, rBorder - lBorder, paint);
            canvas.drawCircle(posX + rBorder, posY + height - rBorder, rBorder - lBorder, paint);
            canvas.drawCircle(posX + width - rBorder, posY + height - rBorder, rBorder - lBorder, paint);
            // The body is a full-width band between the corner rows, plus top and bottom strips
            // between the corner discs.
            canvas.drawRect(posX, posY + rBorder, posX + width, posY + height - rBorder, paint);
            canvas.drawRect(posX + rBorder, posY, posX + width - rBorder, posY + rBorder, paint);
            canvas.drawRect(posX + rBorder, posY + height - rBorder, posX + width - rBorder, posY + height, paint);
            paint.setColor(bColor);
            // Edge strips are drawn last so the body fill does not cover them.
            canvas.drawRect(posX + rBorder, posY, posX + width - rBorder, posY + lBorder, paint);
            canvas.drawRect(posX, posY + rBorder, posX + lBorder, posY + height - rBorder, paint);
            canvas.drawRect(posX + rBorder, posY + height - lBorder, posX + width - rBorder, posY + height, paint);
            canvas.drawRect(posX + width - lBorder, posY + rBorder, posX + width, posY + height - rBorder, paint);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // The hit test is the full rectangle, rounded corners included.
            return opaque && contains(e, i);
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }
    }

    public class SDragBar extends SDrawable {
        private Bitmap bCursor, bBar;
        private float value;
        private OnDragListener dragger;

        public SDragBar(float x, float y, Bitmap bmToken, Bitmap bmBar, float progress) {
            super();
            final int w = getWidth();
            posX = x * w;
            // The bar's left edge is posX; posY is the top of the token, and the bar is centred
            // vertically on it.
            posY = y * w;
            value = progress;
            bCursor = bmToken;
            bBar = bmBar;
        }

        private void reScroll(MotionEvent e, int i) {
            // value is the finger's distance from the left edge over the bar width, clamped to
            // 0..1: posX 100, a 400 px bar and a finger at 300 give 0.5, a finger at 50 gives 0,
            // and one at 600 gives 1.
            value = Math.min(Math.max((e.getX(i) - posX) / getW(), 0), 1);
            // Redraws so the token follows the value.
            invalidate();
        }

        public void delete() {
            bBar.recycle();
            bCursor.recycle();
        }

        @Override
        public int getH() {
            // The height is the token's, which is taller than the bar in createDragBar, so the
            // whole token row counts as the hit area.
            return bCursor.getHeight();
        }

        public float getValue() {
            return value;
        }

        @Override
        public int getW() {
            // The width is the bar's, so the half of the token that overhangs either end is not
            // hit.
            return bBar.getWidth();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            // The offset centres the bar on the token; it uses integer division, so an odd
            // difference drops half a pixel.
            canvas.drawBitmap(bBar, posX, posY + (bCursor.getHeight() - bBar.getHeight()) / 2, paint);
            // The token's centre sits at value along the bar, so at 0 and 1 half of it lies
            // outside the bar.
            canvas.drawBitmap(bCursor, posX + bBar.getWidth() * value - bCursor.getWidth() / 2, posY, paint);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            if (contains(e, i)) {
                // The press moves the token at once but does not call the listener; onDragging
                // comes from moves and onDrag from the release.
                reScroll(e, i);
                return true;
            }
            return false;
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
            reScroll(e, i);
            if (dragger != null) dragger.onDragging(this, value);
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
            // The release position sets the final value before onDrag reports it.
            reScroll(e, i);
            if (dragger != null) dragger.onDrag(this, value);
        }


        public void setOnDragListener(OnDragListener l) {
            dragger = l;
        }

        public void setValue(float value) {
            // The value is neither clamped nor redrawn here; the next invalidate shows it.
            this.value = value;
        }
    }

    /**
     * Listener notified of the touch events and clicks of an {@link SButton}.
     */
    public interface OnClickListener {
        /**
         * Called after onTouchUp, and only when the release is inside the area the button held at
         * the press; for an SSwitch the state is already toggled.
         */
        void onClick(SButton draw);

        void onTouchDown(SButton draw, float x, float y);

        void onTouchMove(SButton draw, float x, float y);

        void onTouchUp(SButton draw, float x, float y);
    }

    /**
     * Listener notified while a bar is dragged and when it is released.
     */
    public interface OnDragListener {
        /**
         * Called once at release with the final value; onDragging is called on each move before
         * it.
         */
        void onDrag(SDrawable draw, float progress);

        void onDragging(SDrawable draw, float progress);
    }

    /**
     * Listener notified of the touches that hit no element of the
     * {@link ScreenView}.
     */
    public interface OnMultiTouchListener {
        /**
         * The int is the Pointer id given to this touch, not the MotionEvent pointer id; the
         * return value decides whether later move and up calls come for it.
         */
        boolean onMouseDown(int touchId, float x, float y);

        void onMouseMove(int touchId, float x, float y);

        void onMouseUp(int touchId, float x, float y);
    }

    public interface OnLoadListener {
        /**
         * Called from onSizeChanged and, for a view already laid out, from setOnLoadListener; w
         * and h are pixels.
         */
        void onLoad(ScreenView view, int w, int h);
    }

    public interface CustomListener {
        /**
         * getW and getH set the hit box of the SCustom, which starts at (0, 0) because SCustom
         * never sets posX or posY.
         */
        int getH();

        int getW();

        void onDraw(Canvas canvas);
    }

    public class SCustom extends SDrawable {
        private CustomListener custom;

        public SCustom(CustomListener custom) {
            super();
            this.custom = custom;
        }

        public void delete() {
        }

        /**
         * Size comes from the listener on each call, so the hit box can change between presses.
         */
        public int getH() {
            return custom.getH();
        }

        public int getW() {
            return custom.getW();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Only alpha is reset before the call; colour, style and text settings of the shared
            // paint are whatever the last element left.
            paint.setAlpha(255);
            custom.onDraw(canvas);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // The element takes every press inside its box, but its moves and release do nothing,
            // so it only keeps those touches from elements below and from the listener.
            return contains(e, i);
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }
    }

    public class SElement extends SDrawable {
        /**
         * Image a afficher.
         */
        private Bitmap img;
        private int alpha;

        public SElement(final int key, float x, float y, final int alpha) {
            super();
            // The bitmap is read from the cache once, here; replacing it later with setImage does
            // not reach this element.
            img = imgs.get(key);
            posX = x * getWidth();
            posY = y * getWidth();
            this.alpha = alpha;
        }

        public int getH() {
            return img.getHeight();
        }

        public int getW() {
            return img.getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The alpha is set on the shared paint; other elements reset it before their own
            // drawing.
            paint.setAlpha(alpha);
            canvas.drawBitmap(img, posX, posY, paint);
        }

        @Override
        protected boolean onTouchDown(MotionEvent e, int i) {
            // Image elements take no touches, so presses go through them.
            return false;
        }

        @Override
        protected void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        protected void onTouchUp(MotionEvent e, int i) {
        }

        public void setAlpha(int a) {
            // No redraw here; the new alpha shows on the next invalidate.
            alpha = a;
        }
    }

    public class SRectangle extends SDrawable {
        private float width, height;
        private int color;
        private boolean opaque;

        public SRectangle(float x, float y, final float width, final float height,
                          final int color, final boolean opaque) {
            super();
            final int w = getWidth();
            posX = x * w;
            posY = y * w;
            // Width and height are kept as unrounded pixels for drawing; getW and getH round them
            // for hit tests.
            this.width = width * w;
            this.height = height * w;
            this.color = color;
            this.opaque = opaque;
        }

        public void delete() {
        }

        public int getH() {
            return Math.round(height);
        }

        public int getW() {
            return Math.round(width);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            paint.setColor(color);
            canvas.drawRect(posX, posY, posX + width, posY + height, paint);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // Touches are taken only when opaque; otherwise they pass to the elements beneath.
            return opaque && contains(e, i);
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }
    }

    public class SScrollBar extends SDrawable {
        private Bitmap bCursor, bBar;
        private float value;
        private OnDragListener dragger;

        public SScrollBar(float x, float y, Bitmap bmToken, Bitmap bmBar, float progress) {
            super();
            final int w = getWidth();
            posX = x * w;
            posY = y * w;
            value = progress;
            bCursor = bmToken;
            bBar = bmBar;
        }

        private void reScroll(MotionEvent e, int i) {
            // The vertical twin of SDragBar.reScroll: distance from the top over the bar height,
            // clamped to 0..1.
            value = Math.min(Math.max((e.getY(i) - posY) / getH(), 0), 1);
            invalidate();
        }

        public void delete() {
            bBar.recycle();
            bCursor.recycle();
        }

        @Override
        public int getH() {
            // Height is the bar's and width the token's, so the hit box is the column under the
            // token.
            return bBar.getHeight();
        }

        public float getValue() {
            return value;
        }

        @Override
        public int getW() {
            return bCursor.getWidth();
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            // The bar is centred horizontally under the token, with integer division as in
            // SDragBar.
            canvas.drawBitmap(bBar, posX + (bCursor.getWidth() - bBar.getWidth()) / 2,
                    posY, paint);
            // The token's centre sits at value down the bar.
            canvas.drawBitmap(bCursor, posX, posY + bBar.getHeight() * value - bCursor.getHeight() / 2, paint);
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            if (contains(e, i)) {
                reScroll(e, i);
                return true;
            }
            return false;
        }

        @Override
        public void onTouchMove(MotionEvent e, int i) {
            reScroll(e, i);
            // onDragging is called on each move and onDrag once at release, with the value already
            // clamped.
            if (dragger != null) dragger.onDragging(this, value);
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
            reScroll(e, i);
            if (dragger != null) dragger.onDrag(this, value);
        }


        public void setOnDragListener(OnDragListener l) {
            dragger = l;
        }

        public void setValue(float value) {
            // Not clamped and not redrawn, as in SDragBar.setValue.
            this.value = value;
        }
    }

    public class SSprite extends SDrawable {
        private Bitmap img;
        private float sX, sY, sW, sH;
        private Rect cadre, pos;
        private int alpha;

        public SSprite(final int key, float x, float y, float xPosS, float yPosS,
                       float w, float h, final int alpha) {
            super();
            // The sheet bitmap is read from the cache once at construction.
            img = imgs.get(key);
            posX = x * getWidth();
            posY = y * getWidth();
            // The source offset is also scaled by the view width, so it is a pixel position in the
            // sheet: on a 1000 px view, xPosS 0.1 starts the cut at x = 100.
            sX = xPosS * getWidth();
            sY = yPosS * getWidth();
            // The cut is capped at the sheet's own size, so w 0.05 gives 50 px unless the sheet is
            // narrower.
            sW = Math.min(w * getWidth(), img.getWidth());
            sH = Math.min(h * getWidth(), img.getHeight());
            cadre = new Rect(Math.round(sX), Math.round(sY),
                    Math.round(sX + sW), Math.round(sY + sH));
            // Source and destination rectangles have the same size, so the cut is drawn unscaled.
            pos = new Rect(Math.round(posX), Math.round(posY),
                    Math.round(posX + sW), Math.round(posY + sH));
            this.alpha = alpha;
        }

        public int getH() {
            return Math.round(sH);
        }

        public int getW() {
            return Math.round(sW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(img, cadre, pos, paint);
        }

        @Override
        protected boolean onTouchDown(MotionEvent e, int i) {
            // Sprites take no touches.
            return false;
        }

        @Override
        protected void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        protected void onTouchUp(MotionEvent e, int i) {
        }

        public void setAlpha(int a) {
            alpha = a;
        }
    }

    public class SSwitch extends SButton {
        private Bitmap iEnabled, iDisabled, iEnabling, iDisabling;
        private boolean enabled;

        public SSwitch(final Bitmap toEnable, final Bitmap toDisable,
                       final Bitmap enable, final Bitmap disable,
                       final boolean onn, float x, float y) {
            // The starting images depend on onn: on shows toEnable and presses to disable, off
            // shows toDisable and presses to enable.
            super(onn ? toEnable : toDisable, onn ? disable : enable, x, y);
            iEnabled = toEnable;
            iDisabled = toDisable;
            iEnabling = enable;
            iDisabling = disable;
            enabled = onn;
            // posX and posY were already set by the SButton constructor; setPos sets them the same
            // way and calls invalidate().
            setPos(x, y);
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        protected void onTouchUp(MotionEvent e, int i) {
            if (clickListener != null)
                clickListener.onTouchUp(this, e.getX(i), e.getY(i));
            // The state is toggled before onClick so the listener reads the new value from
            // isEnabled().
            if (pressed && isInside(e, i)) {
                setEnabled(!enabled);
                if (clickListener != null) clickListener.onClick(this);
            }
            if (pressed) {
                pressed = false;
                // normalImage already holds the image of the new state after a toggle, so the
                // button comes up showing it.
                currentImage = normalImage;
                invalidate();
            }
        }

        /**
         * Also callable from outside: it swaps both images at once and shows the normal one even
         * during a press, with no listener calls.
         */
        public void setEnabled(boolean b) {
            enabled = b;
            if (enabled) {
                normalImage = iEnabled;
                touchImage = iDisabling;
            } else {
                normalImage = iDisabled;
                touchImage = iEnabling;
            }
            currentImage = normalImage;
            invalidate();
        }
    }

    public class SText extends SDrawable {
        /**
         * LEFT is 0, so the 0 default of addText means left-aligned.
         */
        public static final int LEFT = 0, CENTER = 1, RIGHT = 2;
        private String text;
        private float fontSize;
        private int color, align;
        private Typeface family;
        /**
         * Scratch list rebuilt for each line by getW and onDraw; both use it, so neither can be
         * running while the other is.
         */
        private ArrayList<TImage> tImages;

        public SText(float x, float y, final String text, final float fontSize,
                     final int color, final int align, final Typeface family) {
            super();
            this.text = text;
            int w = getWidth();
            posX = x * w;
            posY = y * w;
            this.fontSize = fontSize * w;
            this.color = color;
            this.align = align;
            this.family = family;
            tImages = new ArrayList<>();
        }

        /**
         * Returns the char position of the j-th marker, or -1 when there are no more; j never goes
         * below 0, so -1 never matches.
         */
        private int getNextId(ArrayList<TImage> timgs, int j) {
            return timgs.size() != j ? timgs.get(j).iChar : -1;
        }

        public void delete() {
        }

        public int getH() {
            // One line's height whatever the line count, so the hit box and the button layout use
            // one line.
            return Math.round(fontSize);
        }

        public int getW() {
            float max = 0, l;
            // Sets size and typeface on the shared paint as a side effect, so text measured here
            // matches onDraw.
            paint.setTextSize(fontSize);
            paint.setTypeface(family);
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                tImages.clear();
                String line = lines[i];
                boolean next = true;
                for (int j = 0; j < line.length(); j++) {
                    switch (line.charAt(j)) {
                        // A backslash is removed and makes the next character literal: "\\" keeps
                        // one backslash and "\%" keeps a plain percent sign, e.g. "50\%" becomes
                        // "50%".
                        case '\\':
                            if (next) {
                                line = line.substring(0, j) + line.substring(j + 1);
                                j--;
                                next = false;
                            } else next = true;
                            break;
                        case '%':
                            // "%<digits>" is replaced by the cached image with that key
                            if (next) {
                                // The digits after '%' form the key, e.g. "x%12y" becomes "xy"
                                // with key 12 placed at index 1, between x and y. A '%' with no
                                // digits gives key 0, and several markers in a row sit at the same
                                // index.
                                int a = 0, k = j + 1;
                                while (k != line.length() && Character.isDigit(line.charAt(k)))
                                    a = a * 10 + (line.charAt(k++) - '0');
                                tImages.add(new TImage(j, imgs.get(a)));
                                line = line.substring(0, j) + line.substring(k);
                                j--;
                            }
                            break;
                        default:
                            next = true;
                            break;
                    }
                }
                float[] lWidth = new float[line.length()];
                // getTextWidths gives the advance of each char. The walk checks for a marker
                // before the end test, so an image at the end of the line is still counted, and
                // j-- keeps j on the same char so several images at one index are each added.
                int nbChar = paint.getTextWidths(line, lWidth), j = 0, x = getNextId(tImages, 0), k = 0;
                l = 0;
                while (true) {
                    if (j != x) {
                        if (j >= nbChar) {
                            if (l > max) max = l;
                            break;
                        }
                        // The widest line wins, so getW is the width of the longest line in
                        // pixels.
                        l += lWidth[j];
                    } else {
                        // A marker adds its image's full width to the line.
                        l += tImages.get(k).img.getWidth();
                        x = getNextId(tImages, ++k);
                        j--;
                    }
                    j++;
                }
            }
            return Math.round(max);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setAlpha(255);
            paint.setTextSize(fontSize);
            paint.setColor(color);
            paint.setTypeface(family);
            String[] lines = text.split("\n");
            for (int l = 0; l < lines.length; l++) {
                tImages.clear();
                String line = lines[l];
                boolean next = true;
                for (int j = 0; j < line.length(); j++) {
                    switch (line.charAt(j)) {
                        case '\\':
                            if (next) {
                                line = line.substring(0, j) + line.substring(j + 1);
                                j--;
                                next = false;
                            } else next = true;
                            break;
                        case '%':
                            // "%<digits>" is replaced by the cached image with that key
                            if (next) {
                                int a = 0, k = j + 1;
                                while (k != line.length() && Character.isDigit(line.charAt(k)))
                                    a = a * 10 + (line.charAt(k++) - '0');
                                tImages.add(new TImage(j, imgs.get(a)));
                                line = line.substring(0, j) + line.substring(k);
                                j--;
                            }
                            break;
                        default:
                            next = true;
                            break;
                    }
                }
                float[] lWidth = new float[line.length()];
                int nbChar = paint.getTextWidths(line, lWidth),
                        j = 0, x = getNextId(tImages, 0),
                        k = 0;
                float gX = posX;
                // The line width is found with the same walk as in getW; CENTER moves the start
                // left by half of it and RIGHT by all of it, so a 120 px line at posX 500 starts
                // at 440 or 380.
                if (align != LEFT) {
                    float totalW = 0;
                    while (true) {
                        if (j != x) {
                            if (j >= nbChar) {
                                if (align == CENTER) totalW /= 2;
                                gX -= totalW;
                                break;
                            }
                            totalW += lWidth[j];
                        } else {
                            totalW += tImages.get(k).img.getWidth();
                            x = getNextId(tImages, ++k);
                            j--;
                        }
                        j++;
                    }
                }
                // Lines are stacked fontSize apart; the baseline is fontSize below the top of each
                // line.
                float lineY = posY + l * fontSize;
                float gY = lineY + fontSize;
                // Images are centred in a band starting 0.175 of the font size below the line top:
                // with a 40 px font the band starts 7 px down, and a 20 px image is drawn at lineY
                // + 17.
                float y = lineY + fontSize * 0.175F;
                j = 0;
                // k and x are moved back to the first marker because the alignment walk already
                // went through them.
                x = getNextId(tImages, k = 0);

                while (true) {
                    if (j != x) {
                        if (j >= nbChar) break;
                        // Chars are drawn one at a time at their measured advances so images can
                        // be placed between them.
                        canvas.drawText(String.valueOf(line.charAt(j)), gX, gY, paint);
                        gX += lWidth[j];
                    } else {
                        Bitmap b = tImages.get(k).img;
                        canvas.drawBitmap(b, gX, y + (fontSize - b.getHeight()) / 2, paint);
                        gX += b.getWidth();
                        x = getNextId(tImages, ++k);
                        j--;
                    }
                    j++;
                }
            }
        }

        @Override
        public boolean onTouchDown(MotionEvent e, int i) {
            // Text takes no touches, so presses go through to the elements beneath.
            return false;
        }

        @Override
        protected void onTouchMove(MotionEvent e, int i) {
        }

        @Override
        public void onTouchUp(MotionEvent e, int i) {
        }

        private class TImage {
            /**
             * Index in the line, after escapes and markers are removed, before which the image is
             * drawn.
             */
            public final int iChar;
            public final Bitmap img;

            public TImage(int iChar, Bitmap img) {
                this.iChar = iChar;
                this.img = img;
            }
        }
    }
}
