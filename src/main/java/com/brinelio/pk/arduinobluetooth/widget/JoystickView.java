/*
 * Draws a pad and knob and turns each touch into angle, power and direction values for a single
 * listener. onSizeChanged fixes the centre and radii that onDraw and the getters use. onTouchEvent
 * moves and clamps the knob and reports down, move and up. On down it posts this Runnable, so run
 * keeps resending the held value every repeatInterval until the lift removes it. knobX and knobY
 * are the only touch state, shared by drawing, the getters and the repeat loop.
 */
package com.brinelio.pk.arduinobluetooth.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round pad with a knob that follows the finger. angle is in degrees clockwise from up, power is
 * 0 to 100 against the pad's radius, direction is 1 (UP) to 8 (LEFT_UP) clockwise, 0 at the
 * centre. x and y are the knob's offset from the centre.
 */
public class JoystickView extends View implements Runnable {

    public interface OnJoystickMoveListener {
        void onValueDown(View view, int angle, int power, int direction);
        void onValueChanged(View view, int angle, int power, int direction);
        void onValueUp(View view, int angle, int power, int direction);
        void onPointDown(View view, int x, int y, int power);
        void onPointValueChanged(View view, int x, int y, int power);
        void onPointUp(View view, int x, int y, int power);
        void onTurn(int turnDirection);
    }

    private OnJoystickMoveListener listener;
    /**
     * Delay in ms between repeats in run(), and also the delay before the first repeat after a
     * press.
     */
    private long repeatInterval;
    private boolean touchLock = false;

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX, centerY, padRadius, knobRadius;
    // 중심으로부터 노브의 위치
    private float knobX = 0, knobY = 0;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padPaint.setColor(Color.GRAY);
        knobPaint.setColor(Color.rgb(33, 150, 243));
    }

    /**
     * @param listener 조이스틱 이벤트 리스너
     * @param repeatInterval 누르고 있는 동안 onValueChanged 를 다시 보내는 간격(ms)
     */
    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    /**
     * 잠금 상태에서는 조이스틱에서 시작된 터치를 손을 뗄 때까지 부모가 가져가지 못한다.
     */
    public void setTouchLock(boolean touchLock) {
        this.touchLock = touchLock;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The knob takes a quarter of the half-size and the pad takes the rest, so a knob at the
        // pad's edge still fits. A 400 x 300 view gives radius 150, knobRadius 37.5 and padRadius
        // 112.5, and 112.5 + 37.5 reaches the border.
        float radius = Math.min(w, h) / 2f;
        knobRadius = radius / 4;
        padRadius = radius - knobRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, padRadius, padPaint);
        canvas.drawCircle(centerX + knobX, centerY + knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(this);
            // The values are read before the knob is reset to the centre, because the getters
            // derive them from knobX and knobY.
            int angle = getAngle(), power = getPower(), direction = getDirection();
            int x = (int) knobX, y = (int) knobY;
            knobX = 0;
            knobY = 0;
            invalidate();
            if (listener != null) {
                listener.onValueUp(this, angle, power, direction);
                listener.onPointUp(this, x, y, power);
            }
            return true;
        }

        // 노브는 패드 안에 머문다
        knobX = event.getX() - centerX;
        knobY = event.getY() - centerY;
        float distance = (float) Math.hypot(knobX, knobY);
        // Scales the offset back onto the rim while keeping its direction. With padRadius 112.5, a
        // finger 1000 px to the right leaves knobX at 112.5 and power at 100.
        if (distance > padRadius) {
            knobX = knobX * padRadius / distance;
            knobY = knobY * padRadius / distance;
        }
        invalidate();

        if (action == MotionEvent.ACTION_DOWN) {
            if (touchLock) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (listener != null) {
                listener.onValueDown(this, getAngle(), getPower(), getDirection());
                listener.onPointDown(this, (int) knobX, (int) knobY, getPower());
                // Cancels any pending repeat before arming a new one, so a second down cannot
                // start a second loop. Repeats are only armed when a listener is set.
                removeCallbacks(this);
                postDelayed(this, repeatInterval);
            }
        } else if (action == MotionEvent.ACTION_MOVE && listener != null) {
            listener.onValueChanged(this, getAngle(), getPower(), getDirection());
            listener.onPointValueChanged(this, (int) knobX, (int) knobY, getPower());
        }
        return true;
    }

    // 누르고 있는 동안 현재 값을 반복해서 보낸다
    @Override
    public void run() {
        listener.onValueChanged(this, getAngle(), getPower(), getDirection());
        postDelayed(this, repeatInterval);
    }

    private int getAngle() {
        if (knobX == 0 && knobY == 0) {
            return 0;
        }
        // atan2(x, -y) measures clockwise from up because screen y grows downward. A knob straight
        // up at (0, -r) gives 0 and one to the right gives 90. One to the left gives -90, which
        // the next line turns into 270.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(knobX, -knobY)));
        return (angle + 360) % 360;
    }

    private int getPower() {
        // Returning zero before the first size change avoids dividing by zero. After clamping, the
        // result stays within 0 to 100.
        return padRadius > 0 ? (int) Math.round(100 * Math.hypot(knobX, knobY) / padRadius) : 0;
    }

    private int getDirection() {
        if (knobX == 0 && knobY == 0) {
            return 0;
        }
        // Each direction covers 45 degrees centred on its axis. Angle 22 gives (22 + 22.5) / 45 =
        // 0.98, which is direction 1. Angle 23 gives 1.01, which is direction 2. Angle 338 gives
        // 8.01, which % 8 wraps back to direction 1.
        return (int) (((getAngle() + 22.5) / 45) % 8) + 1;
    }
}
