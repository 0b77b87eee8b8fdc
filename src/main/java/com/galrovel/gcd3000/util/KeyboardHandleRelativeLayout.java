/*
 * Reports soft keyboard visibility to a listener by watching height changes in onMeasure and the
 * back key before the input method sees it. isKeyboardShown keeps the last reported state so each
 * change is reported only once.
 */
package com.galrovel.gcd3000.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class KeyboardHandleRelativeLayout extends RelativeLayout {
    public interface SoftKeyboardVisibilityChangeListener {
        public void onSoftKeyboardShow();

        public void onSoftKeyboardHide();
    }

    private boolean isKeyboardShown;
    /**
     * Must be set before any visibility change is detected, since it is called without a null
     * check.
     */
    private SoftKeyboardVisibilityChangeListener listener;

    public KeyboardHandleRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardHandleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardHandleRelativeLayout(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back while the keyboard is shown is taken as closing it; the event still goes on to the
        // input method.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && isKeyboardShown) {
            isKeyboardShown = false;
            listener.onSoftKeyboardHide();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a current height of 1800 with a proposed 1000 reports shown, and a later
        // proposal of 1800 reports hidden.
        final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();

        // A layout shrinking below its current height means the soft keyboard opened.
        if (actualHeight > proposedheight) {
            if (!isKeyboardShown) {
                isKeyboardShown = true;
                listener.onSoftKeyboardShow();
            }
        } else if (isKeyboardShown) {
            isKeyboardShown = false;
            listener.onSoftKeyboardHide();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(
            SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }
}
