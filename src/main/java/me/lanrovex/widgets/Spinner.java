/*
 * Draws a red round-capped arc whose head and tail chase each other around the view, timed by the
 * wall clock. onSizeChanged builds the drawing box from the view size, so it must run before
 * onDraw uses that box. Each onDraw maps the current time within a 2000 ms cycle to eased head and
 * tail positions, draws the arc between them, and then asks for another frame.
 */
package me.lanrovex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class Spinner extends View {

    private Paint paint;
    private int width;
    private int height;
    private float density;
    private RectF box;

    private static float LINE_WIDTH             = 4;
    private static long  CYCLE_DURATION         = 2000;
    private static int   CYCLES                 = 3;
    private static float RETARDATION            = 0.125f;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    private void construct() {
        density = getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#ff0000"));
        // LINE_WIDTH is in dp; multiplying by density gives pixels.
        paint.setStrokeWidth(LINE_WIDTH * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The box is inset by half the stroke plus 1 dp, so the stroke is not clipped at the view
        // edges.
        box = new RectF((LINE_WIDTH/2 + 1)*density, (LINE_WIDTH/2 + 1)*density,
                        width - (LINE_WIDTH/2 + 1)*density, height - (LINE_WIDTH/2 + 1)*density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long time = System.currentTimeMillis() % CYCLE_DURATION;
        float cycleRatio = (float) time / (float) CYCLE_DURATION;

        // The tail lags the head by RETARDATION of a cycle. At cycleRatio 0.5, the head ratio is
        // 0.5/0.875 ≈ 0.571 and the tail ratio is 0.375/0.875 ≈ 0.429, before easing.
        float startRatio = cycleRatio / (1 - RETARDATION);
        if (startRatio > 1) {
            startRatio = 1;
        }
        startRatio = interpolator.getInterpolation(startRatio);

        float endRatio = (cycleRatio - RETARDATION) / (1 - RETARDATION);

        if (endRatio < 0) {
            endRatio = 0;
        }
        endRatio = interpolator.getInterpolation(endRatio);

        // The head turns CYCLES full circles per cycle, up to 1080 degrees.
        float startAngle = CYCLES * startRatio * 360;
        float lengthAngle = (startRatio - endRatio)*CYCLES* 360;

        // At the start of a cycle both ratios are 0, so this floor keeps a dot visible.
        if (lengthAngle < 0.1f) {
            lengthAngle = 0.1f;
        }

        // An angle of -90 is the top of the box; the negative sweep draws from the head back to
        // the tail.
        canvas.drawArc(box, -90 + startAngle, -lengthAngle, false, paint);

        // This schedules the next frame, so the animation keeps running while the view is drawn.
        invalidate();
    }
}
