/*
 * Frame layout that draws one foreground drawable over its children, placed by a gravity inside
 * either the whole view or its padded area. Attribute parsing and the setters store the drawable
 * and gravity and set layoutDirty, and onLayout and onSizeChanged set it too. draw() then
 * recomputes the bounds once, lazily, before painting. The state, hotspot and jump overrides pass
 * view events on to the drawable, so it follows the view's drawable state.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import widget.FrameBase;

public abstract class ForegroundLayout extends FrameBase {
    public Drawable foreground;
    /**
     * Reused as the container rectangle handed to Gravity.apply, not as the drawable's own
     * padding.
     */
    public final Rect foregroundPadding = new Rect();
    /**
     * Output of Gravity.apply, and the rectangle the drawable is finally bound to.
     */
    public final Rect foregroundBounds = new Rect();
    /**
     * 119 is Gravity.FILL, so by default the drawable stretches over its whole container.
     */
    public int foregroundGravity = 119;
    /**
     * True places the foreground over the whole view; false keeps it inside the view's padding.
     */
    public boolean fillParent = true;
    /**
     * Set by layout, size, gravity and drawable changes; draw() clears it and recomputes the bounds once.
     */
    public boolean layoutDirty = false;

    public ForegroundLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        int style = 0;
        AttributeHelper.verifyTheme(ctx, attrs, style, style);
        AttributeHelper.verifyAttributes(ctx, attrs, res.FrameLayoutStyleable.attrs, style, style, new int[0]);
        TypedArray ta = ctx.obtainStyledAttributes(attrs, res.FrameLayoutStyleable.attrs, style, style);
        // Styled indices: 1 is the gravity, 0 the drawable, 2 the fill flag; the TypedArray is
        // recycled only after all three reads.
        this.foregroundGravity = ta.getInt(1, this.foregroundGravity);
        Drawable foreground = ta.getDrawable(0);
        if (foreground != null) {
            // Going through the setter wires up the callback and drawable state and marks the
            // bounds dirty.
            setForeground(foreground);
        }

        fillParent = ta.getBoolean(2, true);
        ta.recycle();
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        Drawable foreground = this.foreground;
        if (foreground != null) {
            // Foreground bounds are only recomputed after a layout or size change.
            if (this.layoutDirty) {
                this.layoutDirty = false;
                Rect selfBounds = null;
                Rect drawablePadding = null;
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                // Example: a 100x50 view with padding 10 on each side gives a container of
                // 10,10,90,40 when fillParent is false, or 0,0,100,50 when it is true.
                if (!this.fillParent) {
                    selfBounds = this.foregroundPadding;
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                } else {
                    drawablePadding = this.foregroundPadding;
                    drawablePadding.set(0, 0, w, h);
                }
                // Both branches above write into foregroundPadding, so that is the rectangle in
                // which Gravity places the intrinsic size.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), this.foregroundPadding, this.foregroundBounds);
                foreground.setBounds(this.foregroundBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    public final void drawableHotspotChanged(float f, float f2) {
        super.drawableHotspotChanged(f, f2);
        if (this.foreground != null) {
            this.foreground.setHotspot(f, f2);
        }
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.foreground != null) {
            if (this.foreground.isStateful()) {
                this.foreground.setState(getDrawableState());
            }
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // The OR keeps an earlier pending size or drawable change dirty when this layout pass
        // reports no change.
        this.layoutDirty = z | this.layoutDirty;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.layoutDirty = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // Detaching the old drawable stops it from invalidating this view or scheduling
                // animation frames on it after the replacement.
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            this.layoutDirty = true;
            if (drawable != null) {
                // Turns on draw() for this view; with no foreground the view goes back to skipping
                // it.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // A gravity with no horizontal bits gets START, and one with no vertical bits gets
            // TOP, so Gravity.apply has both axes.
            if ((8388615 & gravity) == 0) {
                gravity |= 8388611;
            }
            if ((gravity & 112) == 0) {
                gravity |= 48;
            }
            this.foregroundGravity = gravity;
            this.layoutDirty = true;
            if (this.foregroundGravity == 119 && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    public final boolean verifyDrawable(Drawable who) {
        // Accepting the foreground lets its invalidateSelf and animation callbacks reach this
        // view.
        return super.verifyDrawable(who) || who == this.foreground;
    }
}
