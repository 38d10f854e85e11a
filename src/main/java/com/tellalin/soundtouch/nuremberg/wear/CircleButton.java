/*
 * A circular image button that shows press state by swapping its colors and fires its click
 * listener when a touch is released. It is its own touch listener: each touch event updates the
 * pressed flag, then applyColors paints the circle and tints the icon from that flag and the two
 * colors.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.CircledImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleButton extends CircledImageView implements View.OnTouchListener {
    private static final String TAG = CircleButton.class.getSimpleName();

    private Drawable icon;

    /**
     * Assigning these fields directly has no visible effect until the next setColors,
     * setIconResource or touch event calls applyColors.
     */
    public int fgColor = Color.WHITE;
    public int bgColor = Color.BLACK;

    private boolean isDown = false;

    private OnClickListener listener;

    /**
     * When false, onTouch forces the released colors, yet clicks on release still fire.
     */
    private boolean touchEnabled = true;

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A later setOnTouchListener call would replace this handler and stop both color feedback
        // and clicks.
        setOnTouchListener(this);
    }

    public CircleButton setIconResource(int resource) {
        icon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resource));
        setImageDrawable(icon);

        applyColors();

        return this;
    }

    public CircleButton setColors(int foreground, int background) {
        fgColor = foreground;
        bgColor = background;

        applyColors();

        return this;
    }

    private void applyColors() {
        // Pressed gives an fgColor circle with a bgColor icon; released reverses this, so the
        // defaults show a black circle with a white icon at rest.
        setCircleColor(isDown ? fgColor : bgColor);

        if (icon != null) {
            icon.setTint(isDown ? bgColor : fgColor);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reset first so actions other than ACTION_DOWN, such as ACTION_MOVE, show the released
        // colors.
        isDown = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDown = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isDown = false;
            // Fires on any ACTION_UP, even one outside the view's bounds, because the position is
            // not checked.
            if (listener != null) {
                listener.onClick(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            isDown = false;
        }

        if (!touchEnabled) {
            isDown = false;
        }

        applyColors();
        // Consuming every event keeps View's own click handling from running, so the listener
        // stored in this class is what receives clicks.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }
}
