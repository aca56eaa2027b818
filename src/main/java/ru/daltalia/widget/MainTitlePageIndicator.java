/*
 * Extends a title page indicator so that, after the base drawing, a gradient covers each
 * horizontal edge and fades from a light grey at the border to transparent toward the center. The
 * fade width starts as 20 dp converted to pixels, and setFadeSize can replace it with a raw pixel
 * value.
 */
package ru.daltalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.viewpagerindicator.TitlePageIndicator;

public class MainTitlePageIndicator extends TitlePageIndicator {
    /**
     * Width of each edge fade in density-independent pixels, converted to pixels once in doInit.
     */
    private static final float FADE_SIZE_DP = 20;

    private int mFadeSize;
    private GradientDrawable mGradientDrawableLeft;
    private GradientDrawable mGradientDrawableRight;

    public MainTitlePageIndicator(Context context) {
        super(context);

        mFadeSize = 0;

        mGradientDrawableLeft = null;
        mGradientDrawableRight = null;

        // Every constructor ends here, so both gradients exist before onDraw uses them.
        doInit();
    }

    public MainTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFadeSize = 0;

        mGradientDrawableLeft = null;
        mGradientDrawableRight = null;

        doInit();
    }

    public MainTitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mFadeSize = 0;

        mGradientDrawableLeft = null;
        mGradientDrawableRight = null;

        doInit();
    }

    private void doInit() {
        // Rounds the dp-to-pixel conversion for the current display; at density 2.0, 20 dp gives
        // 40 px.
        mFadeSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FADE_SIZE_DP, getResources().getDisplayMetrics()));
        mGradientDrawableLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Color.parseColor("#F9F9F9"), Color.parseColor("#00000000") });
        mGradientDrawableRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { Color.parseColor("#F9F9F9"), Color.parseColor("#00000000") });
    }

    /**
     * The value is in pixels, not dp, and only shows on the next draw because no redraw is
     * requested here.
     */
    public void setFadeSize(int fadeSize) {
        this.mFadeSize = fadeSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Titles are drawn first so the gradients paint over them.
        super.onDraw(canvas);

        mGradientDrawableLeft.setBounds(0, 0, mFadeSize, getHeight());
        // Bounds are recomputed on every draw to follow the current size; with width 300 and fade
        // 40, the right gradient spans 260 to 300.
        mGradientDrawableRight.setBounds(getWidth()-mFadeSize, 0, getWidth(), getHeight());

        mGradientDrawableLeft.draw(canvas);
        mGradientDrawableRight.draw(canvas);
    }
}
