/*
 * Draws an editable preview of a dialog's frame inside this view and, while activated, lets the
 * user move and resize it by touch. computeBounds turns the DialogLayoutParams for the current
 * orientation into a pixel Rect and caches it in bounds. onDraw paints that rect with a title bar.
 * On touch-down, onTouchEvent picks a DragHandle that rewrites the cached rect on each move. On
 * release, updateParams writes the rect back into the params, and setParams or updateParams(true)
 * clear the cache so the next draw recomputes it.
 */
package com.zensavan.utilities.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import app.resources.DimenIds;
import app.resources.StringIds;
import app.segment.DialogLayoutParams;

/**
 * Gravity is read and written with the absolute LEFT and RIGHT bits, so left and right are never
 * swapped for right-to-left layouts.
 */
@SuppressLint("RtlHardcoded")
public class DialogLayoutDesign extends View {
    /**
     * Height in pixels of the title bar at the top of the frame; half of it is also the touch
     * tolerance around the resize edges.
     */
    private int lineHeight;

    // state
    private DialogLayoutParams params;
    private boolean activated;
    /**
     * Set by computeBounds from isAxisFree, so it is true when the dialog is centered
     * horizontally; drags then change both side edges symmetrically so the frame stays centered.
     */
    private boolean lockX;
    private boolean lockY;
    /**
     * Handle chosen on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while it is null,
     * moves are ignored.
     */
    private DragHandle dragHandle;
    /**
     * Cached frame in pixels; drag handles edit this same object, so the next onDraw shows their
     * changes without recomputing.
     */
    private Rect bounds;
    private String hintText;
    private int frameColor = 0xFFFFFFFF;
    private int backgroundColor = 0xFF000000;
    private boolean fullScreen;
    private Matrix matrix;
    private DisplayMetrics displayMetrics;

    // drawing objects
    private Paint paint;
    private Path path;

    public DialogLayoutDesign(Context context) {
        super(context);
        init();
    }

    public DialogLayoutDesign(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialogLayoutDesign(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors; reads the stroke width, title bar height and hint text from
     * resources once.
     */
    private void init() {
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(DimenIds.utils_dialogDesign_lineWidth));
        lineHeight = getResources().getDimensionPixelSize(DimenIds.utils_height_single_line);
        hintText = getResources().getString(StringIds.ALUtilities_lConf_moveHint);
    }

    // true when the gravity is pulled to neither side of the given axis
    private boolean isAxisFree(boolean horizontal) {
        // flag 4: bounds are stored in units of 1/10000 of the view size
        if (params.hasFlag(4)) return false;

        // Checks the bounds for the view's current orientation, using the same landscape test
        // (width greater than height) as computeBounds.
        final DialogLayoutParams.Bounds bounds = params.selectBounds(getWidth() > getHeight());
        if (bounds == null) return false;

        int shift;
        if (horizontal) {
            shift = Gravity.AXIS_X_SHIFT;
        } else {
            shift = Gravity.AXIS_Y_SHIFT;
        }

        // For the X axis, Gravity.LEFT sets the pull-before bit and Gravity.RIGHT sets pull-after,
        // so a centered gravity has neither bit and the axis counts as free.
        int pullAfter = Gravity.AXIS_PULL_AFTER << shift;
        int pullBefore = Gravity.AXIS_PULL_BEFORE << shift;
        return (bounds.gravity & pullAfter) != pullAfter &&
                (bounds.gravity & pullBefore) != pullBefore;
    }

    /**
     * Sets the paint's text size so the hint fits in width and returns the left offset in x and
     * the text's bottom below the baseline in y. If the text fits, it is centered: width 300 and
     * text width 200 give x = 50. If not, the font shrinks in proportion: font 20, text 200 and
     * width 100 give font 10 and x = 0.
     */
    private Point fitHintText(float width) {
        float fontSize = getResources().getDimensionPixelSize(
                DimenIds.utils_dialogDesign_fontSize);
        Point point = new Point();
        paint.setTextSize(fontSize);
        Rect rect = new Rect();
        paint.getTextBounds(hintText, 0, hintText.length(), rect);

        point.y = rect.bottom;

        if (width > rect.width()) {
            point.x = Math.round((width - rect.width()) / 2);
        } else {
            float newFontSize = fontSize * width / rect.width();
            paint.setTextSize(newFontSize);
            point.x = 0;
        }

        return point;
    }

    /**
     * Returns the cached rect when there is one, so the lock flags and the rect are recomputed
     * only after the cache is cleared.
     */
    private Rect computeBounds(int width, int height) {
        if (bounds != null) return bounds;

        lockX = isAxisFree(true);
        lockY = isAxisFree(false);

        Resources res = getResources();
        int left;
        int top;

        int w;
        int h;
        // flag 1: default dialog size with the standard margins
        if (params.hasFlag(1)) {
            w = res.getDimensionPixelSize(DimenIds.utils_dialog_max_width);
            h = res.getDimensionPixelSize(DimenIds.utils_dialog_max_height);
            // In landscape the default height is centered vertically and only shrinks to the full
            // view height. In portrait the vertical margins are taken off first: height 1000,
            // margin 50 and max 800 leave 900 available, so h stays 800 and top is 100.
            if (width > height) {
                if (height > h) {
                    top = (height - h) / 2;
                } else {
                    top = 0;
                    h = height;
                }
            } else {
                int margin = res.getDimensionPixelSize(DimenIds.utils_dialog_height_margin);
                int availableHeight = height - margin * 2;
                if (availableHeight <= h) {
                    h = availableHeight;
                }
                top = (height - h) / 2;
            }
            int availableWidth = width - res.getDimensionPixelSize(DimenIds.utils_dialog_width_margin) * 2;
            if (availableWidth <= w) w = availableWidth;
            left = (width - w) / 2;
        } else {
            // Falls back to the bounds of the opposite orientation when none are stored for this
            // one.
            DialogLayoutParams.Bounds bounds = params.selectBounds(
                    width > height);
            if (bounds == null) {
                bounds = params.selectBounds(
                        width < height);
            }
            if (params.hasFlag(4)) {
                // Scales from 1/10000 units: x = 2500 in a view 800 wide gives left = 200.
                left = Math.round(bounds.x * width / 10000f);
                top = Math.round(bounds.y * height / 10000f);
                w = Math.round(bounds.width * width / 10000f);
                h = Math.round(bounds.height * height / 10000f);
            } else {
                w = bounds.width;
                h = bounds.height;
                if ((bounds.gravity & Gravity.LEFT) == Gravity.LEFT) {
                    left = bounds.x;
                } else if ((bounds.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    // With right gravity, x is the distance from the right edge: width 1000, w 400
                    // and x 50 give left = 550.
                    left = width - w - bounds.x;
                } else {
                    left = (width - w) / 2;
                }
                if ((bounds.gravity & Gravity.TOP) == Gravity.TOP) {
                    top = bounds.y;
                } else if ((bounds.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    top = height - bounds.height - bounds.y;
                } else {
                    top = (height - bounds.height) / 2;
                }
            }
        }

        // fit into the available area
        if (w > width) {
            // The size is clamped before the position, so width - w below can never go negative.
            w = width;
        }
        if (h > height) {
            h = height;
        }
        if (left < 0) left = 0;

        if (left + w > width) {
            left = width - w;
        }
        if (top < 0) top = 0;
        if (top + h > height) top = height - h;

        // Stored in the cache before returning, so later calls and the drag handles share this
        // same Rect.
        bounds = new Rect(left, top, w + left, h + top);
        return bounds;
    }

    /**
     * Picks a handle by where the touch lands, testing the title bar first, so a touch there near
     * the side edges moves the frame instead of resizing it.
     */
    private void selectHandle(float x, float y) {
        Rect bounds = computeBounds(getWidth(), getHeight());

        if (x >= bounds.left &&
                x <= bounds.right &&
                y >= bounds.top &&
                y <= bounds.top + lineHeight) {
            dragHandle = new MoveHandle();
        } else if (x >= bounds.left &&
                x <= bounds.right &&
                y >= bounds.bottom - lineHeight / 2 &&
                y < bounds.bottom + lineHeight / 2) {
            // The bottom edge gets a band half a title-bar height on each side of the line; the
            // left and right edges below get the same.
            dragHandle = new ResizeBottom();
        } else if (x >= bounds.left - lineHeight / 2 &&
                x <= bounds.left + lineHeight / 2 &&
                y >= bounds.top &&
                y <= bounds.bottom) {
            dragHandle = new ResizeLeft();
        } else if (x >= bounds.right - lineHeight / 2 &&
                x <= bounds.right + lineHeight / 2 &&
                y >= bounds.top &&
                y <= bounds.bottom) {
            dragHandle = new ResizeRight();
        }

        // If the touch hits no zone, nothing is selected, and later ACTION_MOVE events do nothing
        // until the next touch-down.
        if (dragHandle != null) {
            dragHandle.setStart(x, y);
        }
    }

    /**
     * Fills a disc of diameter d in the frame color and strokes two chevrons on it, pointing up
     * and down when up is true or left and right otherwise.
     */
    private void drawArrow(Canvas canvas, float x, float y, float d, boolean up) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(frameColor);
        canvas.drawCircle(x, y, d / 2, paint);

        // Gives the same RGB inverted at full opacity, so the chevrons contrast with the disc: a
        // white frame gives black lines.
        int c = -1 - (frameColor & 0x00FFFFFF);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(c);
        if (up) {
            canvas.drawLine(x - d * .25f, y + d * .05f, x, y + d * .3f, paint);
            canvas.drawLine(x, y + d * .3f, x + d * .25f, y + d * .05f, paint);

            canvas.drawLine(x - d * .25f, y - d * .05f, x, y - d * .3f, paint);
            canvas.drawLine(x, y - d * .3f, x + d * .25f, y - d * .05f, paint);
        } else {
            canvas.drawLine(x + d * .05f, y - d * .25f, x + d * .3f, y, paint);
            canvas.drawLine(x + d * .3f, y, x + d * .05f, y + d * .25f, paint);

            canvas.drawLine(x - d * .05f, y - d * .25f, x - d * .3f, y, paint);
            canvas.drawLine(x - d * .3f, y, x - d * .05f, y + d * .25f, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setParams has been called.
        if (params == null) return;
        int width = getWidth();
        int height = getHeight();

        if (fullScreen) {
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Scales the whole display so its longer side fits the view's width, then centers it.
            // A 500 px wide view and a 1080x1920 display give a ratio of about 0.26, and a 281x500
            // image is shifted right by about 109 px.
            float ratio = ((float) width) / Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) * 1f;

            matrix.reset();
            matrix.postScale(ratio, ratio);
            matrix.postTranslate(
                    (width - displayMetrics.widthPixels * ratio) / 2,
                    (height - displayMetrics.heightPixels * ratio) / 2);

            // draw background
            width = displayMetrics.widthPixels;
            // From here on, width and height are display pixels, so computeBounds lays the frame
            // out in display coordinates and the matrix maps it into the view.
            height = displayMetrics.heightPixels;
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);

            path.reset();
            path.addRect(0, 0, width, height, Path.Direction.CW);
            path.transform(matrix);
            canvas.drawPath(path, paint);
        }

        int color = this.frameColor;
        // An inactive frame outside full-screen mode is drawn at half alpha: white becomes
        // 0x80FFFFFF.
        if (!activated && !fullScreen) color = 0x80000000 + (color & 0x00FFFFFF);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        final Rect bounds = computeBounds(width, height);

        path.reset();
        path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
        // Adds the line that separates the title bar from the rest of the frame.
        path.moveTo(bounds.left, bounds.top + lineHeight);
        path.lineTo(bounds.right, bounds.top + lineHeight);
        if (fullScreen) path.transform(matrix);
        canvas.drawPath(path, paint);
        if (activated) {
            // The hint gets the frame width less one title-bar height, so half a line of padding
            // remains on each side.
            float w = bounds.right - bounds.left - lineHeight;
            paint.setStyle(Paint.Style.FILL);
            Point pos = fitHintText(w);
            // The baseline sits half a title-bar height down, plus half the text's bottom that
            // fitHintText returns.
            canvas.drawText(hintText,
                    pos.x + bounds.left + lineHeight / 2, bounds.top + (lineHeight + pos.y) / 2f, paint);
            float d = getResources().getDimensionPixelSize(DimenIds.utils_dialogDesign_resizeArea);
            // Arrows sit on the three resize edges: the bottom one at its midpoint, the side ones
            // halfway down the area below the title bar.
            drawArrow(canvas, (bounds.left + bounds.right) / 2f, bounds.bottom, d, true);
            drawArrow(canvas, bounds.left, (bounds.top + this.lineHeight + bounds.bottom) / 2f, d, false);
            drawArrow(canvas, bounds.right, (bounds.top + this.lineHeight + bounds.bottom) / 2f, d, false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed only while activated; otherwise they pass on to other views.
        if (activated) {
            float x;
            float y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    selectHandle(x, y);
                    break;
                // Deltas are measured from the touch-down point against the snapshot taken then,
                // so rounding does not build up across moves.
                case MotionEvent.ACTION_MOVE:
                    x = event.getX();
                    y = event.getY();
                    if (dragHandle != null) {
                        dragHandle.onDrag(x, y);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Writes the dragged rect back into the params but keeps the cache, so the frame
                // does not jump to a re-rounded position.
                case MotionEvent.ACTION_UP:
                    dragHandle = null;
                    updateParams(false);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * This is the only place that creates matrix and displayMetrics, so full-screen drawing can
     * only start after this call; the stroke is set to 1 px.
     */
    public void enableFullScreen() {
        fullScreen = true;
        paint.setStrokeWidth(1f);
        matrix = new Matrix();
        displayMetrics = new DisplayMetrics();
        invalidate();
    }

    /**
     * Copies the cached rect into the params for the current orientation. Without a computed rect
     * it does nothing. When none are stored, it creates bounds with LEFT|TOP gravity and passes
     * them to setBounds.
     */
    public void updateParams(boolean reset) {
        if (bounds == null) return;

        DialogLayoutParams params = this.params;
        int width = getWidth();
        int height = getHeight();
        boolean landscape = width > height;
        DialogLayoutParams.Bounds bounds = params.selectBounds(landscape);
        if (bounds == null) {
            bounds = new DialogLayoutParams.Bounds();
            bounds.gravity = Gravity.LEFT | Gravity.TOP;
            params.setBounds(bounds,
                    getWidth() > getHeight());
        }

        // Offsets default to 0, which is what a centered axis keeps, since its position comes from
        // centering.
        bounds.y = 0;
        bounds.x = 0;
        bounds.width = this.bounds.width();
        bounds.height = this.bounds.height();

        // A left-aligned axis, or any axis under flag 4, stores the left edge. Right gravity
        // stores the gap to the right edge, the inverse of computeBounds.
        if (!(params.hasFlag(4)) &&
                (bounds.gravity & Gravity.LEFT) != Gravity.LEFT) {
            if ((bounds.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                bounds.x = getWidth() - this.bounds.right;
            }
        } else {
            bounds.x = this.bounds.left;
        }

        if (!(params.hasFlag(4)) &&
                (bounds.gravity & Gravity.TOP) != Gravity.TOP) {
            if ((bounds.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                bounds.y = getHeight() - this.bounds.bottom;
            }
        } else {
            bounds.y = this.bounds.top;
        }

        // Converts to 1/10000 of the view size: left 200 in an 800 px view becomes 2500.
        if (params.hasFlag(4)) {
            bounds.x = Math.round(bounds.x * 1f * 10000 / getWidth());
            bounds.width = Math.round(bounds.width * 1f * 10000 / getWidth());
            bounds.y = Math.round(bounds.y * 1f * 10000 / getHeight());
            bounds.height = Math.round(bounds.height * 1f * 10000 / getHeight());
        }

        // When true, the cache is cleared and the view redrawn, so the frame is recomputed from
        // the values just written.
        if (reset) {
            this.bounds = null;
            invalidate();
        }
    }

    /**
     * Switches between the dim passive frame and the editable frame with hint and arrows, and
     * decides whether touches are handled.
     */
    @Override
    public void setActivated(boolean activated) {
        this.activated = activated;
        invalidate();
    }

    /**
     * Stores the color painted behind the display area in full-screen mode; it takes effect on the
     * next redraw.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColorResId(int backgroundColorResId) {
        this.backgroundColor = getContext().getResources().getColor(backgroundColorResId);
    }

    /**
     * Used for the frame and the arrow discs; it takes effect on the next redraw.
     */
    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public void setFrameColorResId(int frameColorResId) {
        this.frameColor = getContext().getResources().getColor(frameColorResId);
    }

    /**
     * Clears the cached rect so the next draw lays out the new params.
     */
    public void setParams(DialogLayoutParams params) {
        this.params = params;
        bounds = null;
        invalidate();
    }

    /**
     * Field initializers run when a handle is created on touch-down, so startBounds is a copy of
     * the frame at that moment and stays fixed during the drag.
     */
    private abstract class DragHandle {
        protected Rect startBounds = new Rect(computeBounds(getWidth(), getHeight()));
        protected int minWidth = getResources().getDimensionPixelSize
                (DimenIds.utils_dialogDesign_minWidth);
        protected int minHeight = getResources().getDimensionPixelSize
                (DimenIds.utils_dialogDesign_minHeight);

        private float startX;
        private float startY;

        /**
         * Receives the total offset since touch-down and edits the outer cached rect in place.
         */
        abstract void drag(float dx, float dy);

        private void onDrag(float x, float y) {
            float dy = y - startY;
            float dx = x - startX;
            drag(dx, dy);
        }

        private void setStart(float x, float y) {
            startX = x;
            startY = y;
        }

        /**
         * Moves the left edge by dx and the right edge by -dx, keeping the center: 100..500 with
         * dx 30 becomes 130..470. Past the left edge it fills the full width; below minWidth it is
         * centered in the view at minWidth.
         */
        protected void setHorizontal(float dx) {
            bounds.left = Math.round(startBounds.left + dx);
            bounds.right = Math.round(startBounds.right - dx);
            if (bounds.left < 0) {
                bounds.left = 0;
                bounds.right = getWidth();
            } else if (bounds.width() < minWidth) {
                bounds.left = Math.round((getWidth() - minWidth) / 2f);
                bounds.right = bounds.left + minWidth;
            }
        }

        /**
         * Vertical counterpart of setHorizontal: top and bottom move in opposite directions, it
         * fills the full height past the top, and it is centered at minHeight when too short.
         */
        protected void setVertical(float dy) {
            bounds.top = Math.round(startBounds.top + dy);
            bounds.bottom = Math.round(startBounds.bottom - dy);
            if (bounds.top < 0) {
                bounds.top = 0;
                bounds.bottom = getHeight();
            } else if (bounds.height() < minHeight) {
                bounds.top = Math.round((getHeight() - minHeight) / 2f);
                bounds.bottom = bounds.top + minHeight;
            }
        }
    }

    /**
     * Handle for the title bar: it shifts the frame without changing its size, unless an axis is
     * locked.
     */
    private class MoveHandle extends DragHandle {
        @Override
        void drag(float dx, float dy) {
            // A horizontally centered frame cannot move sideways.
            if (lockX) dx = 0;
            // When vertically centered, dragging the title bar changes the height symmetrically
            // instead of moving the frame.
            if (lockY) {
                setVertical(dy);
            } else {
                bounds.top = Math.round(startBounds.top + dy);
                bounds.bottom = bounds.top + startBounds.height();
                // The frame is clamped to stay inside the view while keeping its starting height;
                // the horizontal case below does the same with width.
                if (bounds.top < 0) {
                    bounds.top = 0;
                    bounds.bottom = startBounds.height();
                } else if (bounds.bottom > getHeight()) {
                    bounds.bottom = getHeight();
                    bounds.top = getHeight() - startBounds.height();
                }
            }
            bounds.left = Math.round(startBounds.left + dx);
            bounds.right = bounds.left + startBounds.width();
            if (bounds.left < 0) {
                bounds.left = 0;
                bounds.right = startBounds.width();
            } else if (bounds.right > getWidth()) {
                bounds.right = getWidth();
                bounds.left = getWidth() - startBounds.width();
            }
        }
    }

    private class ResizeBottom extends DragHandle {

        @Override
        void drag(float dx, float dy) {
            // When vertically centered, dragging the bottom down grows both edges, hence the
            // negated delta.
            if (lockY) setVertical(-dy);
            else {
                // Otherwise only the bottom moves. It is capped at the view's height and kept at
                // least minHeight below the start top.
                bounds.bottom = Math.round(startBounds.bottom + dy);
                if (bounds.bottom > getHeight()) bounds.bottom = getHeight();
                else if (bounds.height() < minHeight) bounds.bottom = startBounds.top + minHeight;
            }
        }
    }

    private class ResizeLeft extends DragHandle {
        @Override
        void drag(float dx, float dy) {
            // When horizontally centered, dragging the left edge right narrows both sides.
            if (lockX) {
                setHorizontal(dx);
            } else {
                // Otherwise only the left edge moves; it stops at 0 and at minWidth left of the
                // right edge.
                bounds.left = Math.round(startBounds.left + dx);
                if (bounds.left < 0) bounds.left = 0;
                else if (bounds.width() < minWidth) bounds.left = startBounds.right - minWidth;
            }
        }
    }

    private class ResizeRight extends DragHandle {
        @Override
        void drag(float dx, float dy) {
            // The delta is negated, so dragging the right edge right widens both sides when
            // centered; otherwise the right edge alone moves within the view and at least minWidth
            // from the left.
            if (lockX) setHorizontal(-dx);
            else {
                bounds.right = Math.round(startBounds.right + dx);
                if (bounds.right > getWidth()) bounds.right = getWidth();
                else if (bounds.width() < minWidth) bounds.right = startBounds.left + minWidth;
            }
        }
    }
}
