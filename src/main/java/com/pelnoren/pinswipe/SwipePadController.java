/*
 * Turns raw touch events on a keypad into key events. A gesture starts on ACTION_DOWN, and each
 * ACTION_MOVE is split into interpolated samples that are hit-tested against the shrunken central
 * core of every shown, enabled key; ACTION_UP or ACTION_CANCEL closes the gesture. A key becomes
 * pending when a sample enters its core. It is emitted through KeySink when the finger moves to
 * another core or to empty space, or when the gesture ends. The key under the initial touch is
 * emitted on its own once the finger leaves its bounds plus touch slop. Auxiliary keys can fire a
 * hold through a delayed callback posted on the key, and the gesture's state is kept in fields
 * shared across these calls.
 */
package com.pelnoren.pinswipe;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * Swipe input for a keypad.
 *
 * <p>Touch events are forwarded here. The controller decides which key is under the finger and emits
 * events via {@link KeySink}.
 */
public final class SwipePadController {

    /** Event sink that receives key events. */
    public interface KeySink {

        /**
         * A key was reached by the swipe or tapped.
         *
         * @param view the key that was reached, either a digit key or an auxiliary key.
         */
        void onKeyTriggered(View view);

        /**
         * An auxiliary key was held for {@link ViewConfiguration#getLongPressTimeout()} while the finger stayed on it.
         *
         * @param view the held key.
         */
        default void onKeyHeld(View view) { }
    }

    /** Fraction of a key's width and height that forms its central hit core. */
    private static final float CORE_RATIO = 0.56f;

    private final List<View> digitKeys;
    private final List<View> auxiliaryKeys;
    private final KeySink sink;
    /**
     * Scratch buffers overwritten by every boundsOf call; rect holds a result only until the next
     * hit test or slop check.
     */
    private final Rect rect = new Rect();
    private final int[] loc = new int[2];

    /**
     * Cached touch slop in pixels; -1 means it has not been computed yet, see slop().
     */
    private int slop = -1;
    private boolean active;
    private float lastX;
    private float lastY;
    /**
     * Key whose full bounds held the initial touch; downPending stays true until the finger leaves
     * those bounds grown by slop, at which point the key is emitted.
     */
    private View downKey;
    /**
     * Key whose core the latest sample lies in, not yet emitted; null while the finger is over
     * gaps between cores.
     */
    private View pending;
    /**
     * Last emitted key, which trigger uses to drop repeats; it is reset only when a gesture
     * begins, and it is also set when a hold fires.
     */
    private View lastCommitted;
    private boolean downPending;

    private View holdKey;
    private boolean holdFired;
    /**
     * Runs after the long-press timeout and fires only if the gesture is still active and the same
     * key is still pending. Setting holdFired stops that key from also being emitted when it is
     * left or when the gesture ends.
     */
    private final Runnable holdCallback = new Runnable() {
        @Override
        public void run() {
            View key = pending;
            if (active && key != null && key == holdKey) {
                holdFired = true;
                lastCommitted = key;
                try { sink.onKeyHeld(key); } catch (Throwable ignored) { }
            }
        }
    };

    /**
     * @param digitKeys digit keys.
     * @param auxiliaryKeys auxiliary keys; only these can be held.
     * @param sink event receiver.
     */
    public SwipePadController(List<View> digitKeys, List<View> auxiliaryKeys, KeySink sink) {
        this.digitKeys = digitKeys;
        this.auxiliaryKeys = auxiliaryKeys;
        this.sink = sink;
    }

    /**
     * Updates the controller.
     *
     * @param event touch event.
     * @return always {@code false}.
     */
    public boolean onTouch(MotionEvent event) {
        try {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                begin(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (active) {
                    move(event);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (active) {
                    finish();
                }
            }
        } catch (Throwable ignored) {
            // Exceptions are swallowed so touch handling never crashes.
        }
        return false;
    }

    /** Starts a gesture. */
    private void begin(MotionEvent event) {
        active = true;
        lastX = event.getRawX();
        lastY = event.getRawY();
        downKey = hitFull(lastX, lastY);
        downPending = downKey != null;
        lastCommitted = null;
        pending = hitCore(lastX, lastY);
        armHold(pending);
    }

    /** Processes movement, splitting large frames into short sub-steps so fast swipes do not skip central cores. */
    private void move(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        // The down key is emitted as soon as the finger leaves its slop area, independently of
        // core sampling, which is why sample skips it while it still waits on its slop.
        if (downPending && !insideSlop(downKey, x, y)) {
            downPending = false;
            trigger(downKey);
        }

        // Example: with slop 16 the step is 8 px, so a 100 px jump becomes 12 evenly spaced
        // samples, from just past the previous point up to the current one.
        int steps = sampleCount(lastX, lastY, x, y);
        for (int index = 1; index <= steps; index++) {
            float ratio = (float) index / steps;
            sample(lastX + (x - lastX) * ratio, lastY + (y - lastY) * ratio);
        }

        lastX = x;
        lastY = y;
    }

    /** Processes one sample. A different reached key becomes pending; the previously pending key is committed when left. */
    private void sample(float x, float y) {
        View target = hitCore(x, y);
        if (target == pending) {
            return;
        }
        // Leaving a pending key commits it, unless it is the down key still waiting on its slop or
        // its hold already fired.
        // holdFired must be read here, before armHold clears it.
        if (pending != null && !(pending == downKey && downPending) && !holdFired) {
            trigger(pending);
        }
        cancelHold();
        pending = target;
        armHold(pending);
    }

    /** Ends a gesture and commits the pending key, or the key under the final finger position. */
    private void finish() {
        cancelHold();
        // lastX and lastY come from the last move, not from the up event, so a gesture without
        // moves hit-tests the down position.
        View candidate = pending != null ? pending : hitFull(lastX, lastY);
        if (candidate != null && !holdFired && !(candidate == downKey && downPending)) {
            trigger(candidate);
        }
        active = false;
        downKey = null;
        pending = null;
        downPending = false;
        holdFired = false;
    }

    /** Starts long-press timing only for auxiliary keys. */
    private void armHold(View key) {
        cancelHold();
        holdFired = false;
        // Only keys contained in auxiliaryKeys are timed; a null list disables holds.
        if (key == null || auxiliaryKeys == null || !auxiliaryKeys.contains(key)) {
            return;
        }
        holdKey = key;
        try { key.postDelayed(holdCallback, longPressTimeout(key)); }
        catch (Throwable ignored) { holdKey = null; }
    }

    /** Cancels the currently pending long-press callback. */
    private void cancelHold() {
        View key = holdKey;
        if (key != null) {
            try { key.removeCallbacks(holdCallback); } catch (Throwable ignored) { }
            holdKey = null;
        }
    }

    /** Safe long-press timeout lookup. */
    private static int longPressTimeout(View view) {
        try {
            ViewConfiguration.get(view.getContext());
            return ViewConfiguration.getLongPressTimeout();
        } catch (Throwable ignored) {
            // Falls back to 500 ms if the configuration lookup throws.
            return 500;
        }
    }

    /** Avoids firing the same key twice before another key interrupts it. */
    private void trigger(View key) {
        // A key already emitted is ignored until a different key is emitted, so re-entering the
        // same key after crossing empty space does not repeat it.
        if (key == null || key == lastCommitted) {
            return;
        }
        lastCommitted = key;
        try { sink.onKeyTriggered(key); } catch (Throwable ignored) { }
    }

    private View hitCore(float x, float y) {
        // Digit keys are searched before auxiliary ones, and the first match in list order wins.
        View result = find(digitKeys, x, y, true);
        return result != null ? result : find(auxiliaryKeys, x, y, true);
    }

    private View hitFull(float x, float y) {
        View result = find(digitKeys, x, y, false);
        return result != null ? result : find(auxiliaryKeys, x, y, false);
    }

    private View find(List<View> keys, float x, float y, boolean core) {
        if (keys == null) {
            return null;
        }
        for (int index = 0; index < keys.size(); index++) {
            View view = keys.get(index);
            if (view == null || !view.isShown() || !view.isEnabled()) {
                continue;
            }
            boundsOf(view, core);
            // Event coordinates are raw screen coordinates, matching getLocationOnScreen,
            // truncated to whole pixels.
            if (rect.contains((int) x, (int) y)) {
                return view;
            }
        }
        return null;
    }

    private void boundsOf(View view, boolean core) {
        view.getLocationOnScreen(loc);
        int width = view.getWidth();
        int height = view.getHeight();
        if (!core) {
            rect.set(loc[0], loc[1], loc[0] + width, loc[1] + height);
            return;
        }
        // Example: a key 100 px wide gets an inset of (int)(100 * 0.44 / 2) = 22 px on each side,
        // which leaves a core from 22 to 78.
        int insetX = (int) (width * (1f - CORE_RATIO) / 2f);
        int insetY = (int) (height * (1f - CORE_RATIO) / 2f);
        rect.set(loc[0] + insetX, loc[1] + insetY,
                 loc[0] + width - insetX, loc[1] + height - insetY);
    }

    private boolean insideSlop(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        boundsOf(view, false);
        int expansion = slop();
        // A negative inset grows the rectangle outward by slop on every side.
        rect.inset(-expansion, -expansion);
        return rect.contains((int) x, (int) y);
    }

    private int sampleCount(float x0, float y0, float x1, float y1) {
        float deltaX = x1 - x0;
        float deltaY = y1 - y0;
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        int step = Math.max(2, slop() / 2);
        // The count is clamped to 1..32, so zero distance still yields one sample, and a 400 px
        // jump with an 8 px step is capped at 32 samples instead of 50.
        return Math.max(1, Math.min((int) (distance / step), 32));
    }

    private int slop() {
        if (slop <= 0) {
            int touchSlop = 8;
            try {
                // The slop is read once from the first digit key's context, or from the first
                // auxiliary key's; it defaults to 8 px and is never below 4.
                View source = !digitKeys.isEmpty() ? digitKeys.get(0)
                        : (auxiliaryKeys != null && !auxiliaryKeys.isEmpty() ? auxiliaryKeys.get(0) : null);
                if (source != null) {
                    touchSlop = ViewConfiguration.get(source.getContext()).getScaledTouchSlop();
                }
            } catch (Throwable ignored) { }
            slop = Math.max(4, touchSlop);
        }
        return slop;
    }
}
