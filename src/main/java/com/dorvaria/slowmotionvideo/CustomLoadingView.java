/*
 * Draws a horizontal bar from the integer percentage in progress. setProgress stores the value and
 * invalidates the view, so the next onDraw repaints with it.
 */
package com.dorvaria.slowmotionvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar: a grey track, the done part in green, and the percentage in black.
 */
public class CustomLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Package-private, so tests read it directly. It is used as given, not clamped: a value above
     * 100 gives a green width larger than the view's width and prints that number.
     */
    int progress;

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.rgb(76, 175, 80));
        // The green width scales with the percentage; for example, 40 on a 300 px wide view covers
        // 120 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() / 2f);
        // The text size is half the height and the baseline sits at 68% of the height; for
        // example, a view 40 px tall gets 20 px text on a baseline at 27.2 px.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
