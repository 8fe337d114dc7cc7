/*
 * Caches the pixel width of a string measured with an anti-aliased TextPaint, and holds its host
 * view only weakly so the cache does not keep the view reachable.
 */
package app.ui;

import android.text.TextPaint;

import java.lang.ref.WeakReference;

public final class TextMeasure {
    public final TextPaint paint = new TextPaint(1);
    public final textlayout.TextLayoutHelper textCallback = new textlayout.TextLayoutHelper(1, this);
    public textstyle.TextStyle textStyle;
    /**
     * Starts dirty so the first measure() call computes a width; measure() clears it.
     */
    public boolean widthDirty = true;
    public float textWidth;
    public WeakReference host = new WeakReference((Object) null);

    public TextMeasure(HostView hostView) {
        this.host = new WeakReference(hostView);
    }

    /** Returns the cached text width, measuring it again only while it is marked dirty. */
    public final float measure(String text) {
        if (!this.widthDirty) {
            return this.textWidth;
        } else {
            float width = 0.0F;
            // Null text measures as width 0, and that width is still cached.
            if (text != null) {
                width = this.paint.measureText((CharSequence) text, 0, text.length());
            }

            this.textWidth = width;
            if (text != null) {
                width = Math.abs(this.paint.getFontMetrics().ascent);
            }

            this.widthDirty = false;
            return this.textWidth;
        }
    }
}
