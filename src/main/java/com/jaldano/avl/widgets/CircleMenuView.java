/*
 * Draws a ring image that turns in 60-degree steps so that a tapped one of its six sectors moves
 * to the top, and lays a highlight image over the sector under a finger. getSector maps a touch to
 * a sector. When the finger lifts, and no tap was accepted in the last second, rotate reorders
 * sectorOrder and starts a thread that changes currentAngle one degree at a time. That thread
 * posts to a Handler on the constructing thread, which redraws and at the end reports the sector
 * now at the top to the RotateListener. A bitmap setter must run before any touch, since every
 * size field comes from rotateBitmap.
 */
package com.jaldano.avl.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldano.avl.R;

/**
 * 非对称圆环
 * 
 */
public class CircleMenuView extends View {

    private final Paint paint = new Paint();

    /** 未选中图片 */
    private Bitmap rotateBitmap;
    /** 选中图片 */
    private Bitmap menuBitmap;
    /** 备用图片，仅在分离时释放 */
    private Bitmap secondBitmap;
    /** 图片宽度,高度 */
    private int bitmapWidth, bitmapHeight;
    /** 正方形图片的边长 */
    private double diagonal;

    /** 手指按下的时候表示有选中扇区，也是控制旋转监听的变量 */
    private boolean pressed;
    /** 中心坐标 */
    private double centerX, centerY;
    /** 外部小半径，内部小半径 */
    private double radius, innerRadius;

    /** 点击事件所触及的扇区 */
    private float touchAngle;

    /** 当前旋转角度 */
    private float currentAngle;

    /** 当前的6个扇区的旋转角度 */
    private final int[] sectorAngles = new int[] {0, -60, -120, -180, 120, 60};

    /** 控制点击事件不能点得太快 */
    private long lastClickTime;

    /** 当前圆盘上存在的扇区顺序 */
    private int[] sectorOrder = new int[] {1, 6, 5, 2, 4, 3};
    // 新的顺序，用于在旋转的时候被附给orders
    private int[] newSectorOrder = new int[] {1, 6, 5, 2, 4, 3};

    /** 用于旋转到顶部的拷贝图片的矩阵 */
    private final Matrix menuMatrix = new Matrix();
    /** 用于旋转图片的矩阵 */
    private final Matrix bitmapMatrix = new Matrix();

    /** 触发要旋转到顶部的扇区的点击事件，会传回当前处于顶部的扇区 */
    private RotateListener rotateListener;

    public CircleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Builds the handler before anything else. The handler belongs to the thread that runs
        // this constructor, normally the UI thread.
        initHandler();
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // A Handler made without arguments uses the current thread's Looper. Message 0 redraws one
        // animation frame and message 1 ends a rotation.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0 :
                        CircleMenuView.this.postInvalidate();
                        break;
                    case 1 :
                        if (rotateListener != null) {
                            // rotate already rearranged sectorOrder before the animation began, so
                            // index 0 holds the sector number now at the top.
                            rotateListener.onSectorSelected(sectorOrder[0]);
                        }
                        // Drops any redraw messages still waiting in the queue.
                        handler.removeMessages(0);
                        // Undoes the setEnabled(false) made at the start of rotate.
                        setEnabled(true);// 禁用后使能
                        break;
                    default :
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // rotateBitmap is still null here, so this leaves every size at zero until a bitmap setter
        // runs.
        updateSize();

        Resources res = getContext().getResources();
        // The highlight resource must be a bitmap drawable for this cast to succeed.
        BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.mipmap.circle_click_bg);
        menuBitmap = bd.getBitmap();
    }

    /** 更新尺寸 */
    private void updateSize() {
        if (rotateBitmap != null) {
            // 由于图像旋转时一般都会超出控件范围，因此扩大后会比较美观。
            bitmapWidth = rotateBitmap.getWidth();
            // For a 300 x 300 bitmap, diagonal = sqrt(90000 + 90000) ≈ 424.26. The center then
            // sits at about (212.13, 212.13), radius is 150 and innerRadius is 75. radius uses
            // integer division, so a 301-pixel-wide bitmap also gives 150.
            bitmapHeight = rotateBitmap.getHeight();

            // 这里按照勾股定律对宽高进行开方，即H^2+W^2=Z^2,得到最长那条边的长度为Z
            diagonal = Math.sqrt(bitmapWidth * bitmapWidth + bitmapHeight * bitmapHeight);

            // 中心点坐标，裁剪坐标
            centerY = centerX = (float) ((diagonal) / 2);

            // 外部的半径，也就是这个正方形的一半也就是图片的一半
            radius = bitmapWidth / 2;
            // 内部小圆半径
            innerRadius = radius / 2;
        }
    }

    /**
     * 计算一个数的平方
     */
    public double square(double x) {
        return Math.pow(x, 2);
    }

    /**
     * 计算点击了哪个扇区
     * 
     * @param x 点击的位置x
     * @param y 点击的位置y
     * @return 扇区，1~6只代表点击的第几片扇区，0为没有点击到扇区而是在其他区域
     */
    public int getSector(double x, double y) {
        // 先判断是否在环里面，也就是x,y两个坐标轴上的点到圆心的位置减去内小圆半径的平方大于0为在里面，再减去外半径的平方小于0为不在外面
        if (square(y - centerY) + square(x - centerX) <= square(innerRadius)) {
            // Both tests compare squared distances from the center, so no square root is taken. A
            // point exactly on the inner circle counts as the hole.
            return 0;
        } else if (square(y - centerY) + square(x - centerX) >= square(radius)) {
            return 0;
        } else {
            // 是否点击到了小扇区1
            if ((x < centerX && y < centerY && ((y - centerY) / (x - centerX) > Math.sqrt(3)))
                    || (x > centerX && y < centerY && ((y - centerY) / (x - centerX) < -Math.sqrt(3)))) {
                // Screen y grows downward, so y < centerY means above the center. A slope
                // magnitude above √3 puts the point within 30 degrees of the vertical, which is
                // sector 1 at the top. The sectors then run clockwise, each 60 degrees wide: 2
                // upper right, 3 lower right, 4 bottom, 5 lower left, 6 upper left.
                return 1;
            }
            // 是否点击到了小扇区2
            if ((y < centerY && ((y - centerY) / (x - centerX) < 0))
                    && ((y - centerY) / (x - centerX) > -Math.sqrt(3))) {
                // A point above the center with a negative slope lies right of the center. A slope
                // between -√3 and 0 is the wedge just right of sector 1.
                return 2;
            }
            // 是否点击到了小扇区3
            if (y > centerY && x > centerX && (y - centerY) / (x - centerX) < Math.sqrt(3)) {
                return 3;
            }
            // 是否点击到了小扇区4
            if ((x < centerX && y > centerY && ((y - centerY) / (x - centerX) < -Math.sqrt(3)))
                    || (x > centerX && y > centerY && ((y - centerY) / (x - centerX) > Math.sqrt(3)))) {
                // This is the mirror of sector 1 below the center: within 30 degrees of straight
                // down.
                return 4;
            }
            // 是否点击到了小扇区6
            if ((y < centerY && x < centerX && ((y - centerY) / (x - centerX) > -Math.sqrt(3)))) {
                // Above and left of the center the slope is positive, so the > -√3 test always
                // holds. This branch therefore takes every upper-left ring point that sector 1 did
                // not already claim.
                return 6;
            }
            // 是否点击到了小扇区5
            if ((y > centerY && x < centerX && ((y - centerY) / (x - centerX) > -Math.sqrt(3)))) {
                // Below and left of the center the slope is negative. A value above -√3 keeps the
                // point within 60 degrees of the horizontal.
                return 5;
            }
        }
        // A point exactly level with the center (y == centerY) fails every branch and also ends
        // here.
        return 0;
    }

    /**
     * 旋转
     * 
     * @param x 点击的位置x
     * @param y 点击的位置y
     */
    public void rotate(float x, float y) {
        // 旋转之前把不能点击
        this.setEnabled(false);
        // 当扇区点上后旋转包含这个扇区的那段孤
        final int sector = getSector(x, y);
        // 取得点击后就旋转对应角度，其他角度复用其他方式旋转
        if (sector != 0) {
            // sectorAngles[sector - 1] is the turn that brings that position to the top, and the
            // order array shifts by the same number of 60-degree steps. Take sector 2 (-60) with
            // order {1, 6, 5, 2, 4, 3}: newSectorOrder becomes {6, 5, 2, 4, 3, 1}, so the label
            // that was at position 2 is now first.
            if (sectorAngles[sector - 1] == -60) {
                for (int i = 0; i < 6; i++) {
                    newSectorOrder[i] = sectorOrder[(i + 1) % 6];
                }
            } else if (sectorAngles[sector - 1] == -120) {
                for (int i = 0; i < 6; i++) {
                    newSectorOrder[i] = sectorOrder[(i + 2) % 6];
                }
            } else if (sectorAngles[sector - 1] == -180) {
                for (int i = 0; i < 6; i++) {
                    newSectorOrder[i] = sectorOrder[(i + 3) % 6];
                }
            } else if (sectorAngles[sector - 1] == 60) {
                // Positive angles shift the array the other way. For sector 6 (+60),
                // newSectorOrder[0] takes sectorOrder[5].
                for (int i = 0; i < 6; i++) {
                    newSectorOrder[(i + 1) % 6] = sectorOrder[i];
                }
            } else if (sectorAngles[sector - 1] == 120) {
                for (int i = 0; i < 6; i++) {
                    newSectorOrder[(i + 2) % 6] = sectorOrder[i];
                }
            }
            // For sector 1 (angle 0) no branch runs. newSectorOrder still equals sectorOrder from
            // the previous copy, so the order stays the same. The order is committed before the
            // animation starts, so the final callback reads the new top.
            for (int i = 0; i < 6; i++) {
                sectorOrder[i] = newSectorOrder[i];
            }
            // 开个线程逐度旋转到指定角度
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop runs once per degree, so a -180 turn takes 180 steps with a 3 ms
                    // sleep each, at least about 0.54 s. The sign of the target angle decides
                    // whether currentAngle goes up or down.
                    for (int i = 0; i < Math.abs(sectorAngles[sector - 1]); i++) {
                        if (sectorAngles[sector - 1] > 0) {
                            currentAngle++;
                        } else {
                            currentAngle--;
                        }
                        // 绘制扇区图片
                        handler.sendEmptyMessage(0);
                        // 将速速减慢，这样有利于用户看到旋转角度
                        try {
                            // The sleep only paces the frames. If the sleep is interrupted, the
                            // loop keeps going.
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 提示有扇区已经选择上
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    /**
     * Set in initHandler. The rotation thread reaches the UI only through this handler.
     */
    private Handler handler;

    /**
     * 检查点击事件是否太快，规定时间内只能响应一次最新的点击事件
     * 
     * @return 距上次点击不足1秒时为true
     */
    public boolean isClickTooFast() {
        long before = lastClickTime;
        long current = System.currentTimeMillis();
        long step = current - before;
        // A gap of 0 or less counts as not too fast. Since lastClickTime starts at 0, the first
        // tap always passes.
        boolean tooFast = 0 < step && step < 1000;
        if (!tooFast) {
            // Only accepted taps move the timestamp, so rejected taps do not stretch the window.
            // Taps at 0, 600 and 1100 ms are accepted, rejected and accepted.
            lastClickTime = current;
        }
        return tooFast;
    }

    /**
     * 释放图片引用
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 对图片放空
        if (rotateBitmap != null) {
            rotateBitmap = null;
        }
        if (secondBitmap != null) {
            secondBitmap = null;
        }
    }

    /**
     * 画图，或者2个bitmap,一个用来旋转底部内容，一个用来画框
     */
    @Override
    protected void onDraw(Canvas canvas) {
        menuMatrix.reset();
        bitmapMatrix.reset();

        // Read the calls in reverse: move the bitmap's center to the origin, rotate, then move it
        // back, so the image turns about its own center. postTranslate then adds (diagonal -
        // width) / 2, about 62.13 for a 300 x 300 bitmap, to center the image in the square view.
        menuMatrix.setTranslate(bitmapWidth / 2f, bitmapHeight / 2f);
        // The highlight turns opposite to touchAngle. Touching sector 2 (-60) turns it +60
        // degrees, clockwise on screen, onto that sector.
        menuMatrix.preRotate(-touchAngle);
        menuMatrix.preTranslate(-bitmapWidth / 2f, -bitmapHeight / 2f);
        // 由于需要将图片放到正方形中心，要用裁剪坐标+半径
        menuMatrix.postTranslate((float) ((diagonal - bitmapWidth) / 2), (float) ((diagonal - bitmapHeight) / 2));

        bitmapMatrix.setTranslate(bitmapWidth / 2f, bitmapHeight / 2f);
        // currentAngle is the running total that the rotation thread keeps changing.
        bitmapMatrix.preRotate(currentAngle);
        bitmapMatrix.preTranslate(-bitmapWidth / 2f, -bitmapHeight / 2f);
        bitmapMatrix.postTranslate((float) ((diagonal - bitmapWidth) / 2), (float) ((diagonal - bitmapHeight) / 2));

        if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
            canvas.drawBitmap(rotateBitmap, bitmapMatrix, paint);
        }
        // 当扇区被点击且有扇区选取时，绘制框框图片叠加到上面
        if (pressed && touchAngle != -1f) {
            // 图片已被回收时不绘制
            if (!menuBitmap.isRecycled()) {
                canvas.drawBitmap(menuBitmap, menuMatrix, paint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size ignores the specs and uses the diagonal for both sides. It is 0 x 0
        // until a bitmap is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 以对角线长度作为宽高
        setMeasuredDimension((int) diagonal, (int) diagonal);
    }

    /**
     * 点一下就走
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rotateBitmap == null) {
            // Touch handling needs the ring geometry, which comes from rotateBitmap.
            throw new NoBitmapException("Error,No bitmap in RotatView!");
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // 这个变量决定是否要绘画小框框图片，当false的时候上面那个方法不走，也就不会绘制了
                pressed = true;
                float x = event.getX();
                float y = event.getY();
                int sector = getSector(x, y);
                if (sector != 0) {
                    // touchAngle takes the sector's turn angle, which onDraw uses to place the
                    // highlight. None of the angles is -1, so -1 marks a touch off the ring.
                    touchAngle = sectorAngles[sector - 1];
                } else {
                    touchAngle = -1f;
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_CANCEL :
                pressed = false;
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP :
                pressed = false;
                postInvalidate();
                if (!isClickTooFast()) {// 点击不太快的时候才响应事件
                    // The sector comes from where the finger lifts, which may differ from where it
                    // went down.
                    rotate(event.getX(), event.getY());
                }
                break;
            default :
                break;
        }
        // Returning true keeps the gesture coming to this view, so ACTION_UP arrives.
        return true;
    }

    /**
     * 设置旋转图片
     * 
     * @param rotateBitmap 旋转图片
     */
    public void setRotateBitmap(Bitmap rotateBitmap) {
        this.rotateBitmap = rotateBitmap;
        // Recomputes the diagonal, center and radii from the new bitmap before the next draw or
        // touch uses them.
        updateSize();
        postInvalidate();
    }

    public void setRotateDrawable(BitmapDrawable rotateDrawable) {
        this.rotateBitmap = rotateDrawable.getBitmap();
        updateSize();
        postInvalidate();
    }

    /**
     * 通过资源文件设置圆
     */
    public void setRotateDrawableResource(int resId) {
        // The resource must be a bitmap drawable, or this cast fails.
        setRotateDrawable((BitmapDrawable) getContext().getResources().getDrawable(resId));
    }

    /**
     * 事件监听回调函数
     */
    public void setRotateListener(RotateListener listener) {
        this.rotateListener = listener;
    }

    /**
     * Thrown when the View has no Bitmap.
     * 
     */
    static class NoBitmapException extends RuntimeException {

        public NoBitmapException(String detailMessage) {
            super(detailMessage);
        }
    }
}
