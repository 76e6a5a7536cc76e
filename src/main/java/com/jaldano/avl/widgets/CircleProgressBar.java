/*
 * Draws a white arc whose sweep follows a percentage and moves toward the last value given to
 * setArcValue by 2 per frame. Each onDraw paints the current progress and then, if progress
 * differs from targetValue, steps it and invalidates. Frames therefore keep coming until the two
 * are equal.
 */
package com.jaldano.avl.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldano.avl.util.DpUtil;

/**
 * 圆形进度条
 */
public class CircleProgressBar extends View {
    /*** 圆尺寸的空间设置 */
    private int diameter;
    private float arcWidth = dp(7);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 描述组件外接正方形区域的对象 */
    private RectF arcRect;
    /*** 当前的进度 */
    private int progress;
    /*** 设置的百分比值 */
    private int targetValue;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        /*** 默认设置直径 */
        if (DpUtil.getScreenWidth(context) >= 480 && DpUtil.getScreenHeight(context) >= 640) {
            // Screens of at least 480 by 640, as DpUtil reports them, get a 120 dp circle, and
            // smaller ones get 90 dp.
            setDiameter(dp(120));
        } else {
            setDiameter(dp(90));
        }
        paint.setStrokeWidth(arcWidth);
        paint.setColor(0xcdcdcd);
    }

    private void animateProgress() {
        if (progress < targetValue) {
            // Steps of 2 are clamped to the target, so moving from 0 to 7 goes 2, 4, 6, 7.
            progress += 2;
            if (progress > targetValue) {// 防止超出targetValue
                progress = targetValue;
            }
            invalidate();
        } else if (progress > targetValue) {
            progress -= 2;
            if (progress < targetValue) {// 防止超出targetValue
                progress = targetValue;
            }
            invalidate();
        }

    }

    private void drawProgress(Canvas canvas) {
        // 进度圆弧
        float degree = (float) progress * 2 / 200 * 360;
        // progress * 2 / 200 * 360 equals progress * 3.6, so 50 sweeps 180 degrees and 100 sweeps
        // the full circle. The arc starts at 0 degrees, the 3 o'clock position.
        paint.setColor(0xFFFFFFFF);
        canvas.drawArc(arcRect, 0f, degree, false, paint);
    }

    public int dp(float v) {
        return (int) DpUtil.dpToPx(getContext(), v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
        animateProgress();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets the rectangle by half the stroke so the stroke stays inside a diameter-sized
        // square. It uses diameter, not w or h.
        arcRect =
            new RectF(arcWidth / 2, arcWidth / 2, diameter - arcWidth / 2, diameter - arcWidth / 2);
    }

    /**
     * 设置值
     */
    public void setArcValue(int value) {
        this.targetValue = value;
        if (value == 0) {
            // A value of zero jumps straight to 0 instead of stepping down.
            this.progress = 0;
        }
        invalidate();
    }

    /**
     * 设置圆宽度
     */
    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        paint.setStrokeWidth(arcWidth);
        if (arcRect != null) {
            // Keeps the stroke inside the square after a width change. Before the first size
            // change arcRect is null, and onSizeChanged builds it later.
            arcRect.set(arcWidth / 2f, arcWidth / 2f, diameter - arcWidth / 2f, diameter - arcWidth / 2f);
        }
    }

    /**
     * 设置圆尺寸
     */
    public void setDiameter(int diameter) {
        // The value is only stored here. arcRect picks it up at the next onSizeChanged.
        this.diameter = diameter;
    }

}
