/*
 * Drives a SwipePadController through real touch dispatch on a laid-out keypad and checks which
 * keys it reports. The setup routes every key's touch listener into one shared controller. The
 * controller's sink appends labels to triggered and held, and ordinary click listeners append to
 * clicked. Tests build gestures with touch, which converts screen points from center into the
 * target's own coordinates, then compare the recorded lists. Every event of a gesture goes to the
 * view that got ACTION_DOWN, so later keys can only be found from the event's coordinates.
 */
package com.pelnoren.pinswipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A 4x3 keypad of 100 px Buttons in a real Activity, wired as the README's example wires it. */
@RunWith(RobolectricTestRunner.class)
public class SwipePadControllerTest {

    /**
     * Labels in the order they were reported; JUnit creates a fresh instance per test, so each
     * test starts with empty lists.
     */
    private final List<String> triggered = new ArrayList<>();
    private final List<String> held = new ArrayList<>();
    private final List<String> clicked = new ArrayList<>();
    /**
     * Keys are split by label length: single-character labels are digits, and DEL and OK are
     * auxiliary. key() relies on the same rule.
     */
    private final List<View> digits = new ArrayList<>();
    private final List<View> auxiliary = new ArrayList<>();
    /**
     * Checked on each onKeyTriggered call after the label is recorded, so a throwing sink still
     * leaves every key it received in triggered.
     */
    private boolean sinkThrows;

    @Before
    public void layOutKeypad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        // Labels fill three columns row by row, so 1 2 3 form the top row and DEL 0 OK the bottom,
        // each cell 100 by 100 px.
        for (String label : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "OK"}) {
            Button key = new Button(activity);
            key.setText(label);
            grid.addView(key, new ViewGroup.LayoutParams(100, 100));
            (label.length() == 1 ? digits : auxiliary).add(key);
        }
        activity.setContentView(grid);
        // Running pending main-looper work lets layout finish, so getLocationOnScreen and getWidth
        // return real values before any center is computed.
        shadowOf(Looper.getMainLooper()).idle();

        SwipePadController controller = new SwipePadController(digits, auxiliary,
                new SwipePadController.KeySink() {
                    @Override public void onKeyTriggered(View key) {
                        triggered.add(label(key));
                        if (sinkThrows) {
                            throw new IllegalStateException("sink failed");
                        }
                    }
                    @Override public void onKeyHeld(View key) { held.add(label(key)); }
                });
        List<View> allKeys = new ArrayList<>(digits);
        allKeys.addAll(auxiliary);
        for (View key : allKeys) {
            // The listener returns whatever onTouch returns; when that is false, the Button's own
            // touch handling still runs and can produce a click.
            key.setOnTouchListener((view, event) -> controller.onTouch(event));
            key.setOnClickListener(view -> clicked.add(label(view)));
        }
    }

    // Swipe, hold and tap, as the README describes them.

    @Test
    public void swipeEmitsEachKeyReachedInOrder() {
        View start = key("1");
        touch(start, MotionEvent.ACTION_DOWN, center("1"));
        // With 100 px cells, the straight line from 1's center to 9's passes through 5's center,
        // but only one MOVE is sent, so 5 must be inferred as crossed between samples.
        touch(start, MotionEvent.ACTION_MOVE, center("9")); // one fast move across 5
        touch(start, MotionEvent.ACTION_UP, center("9"));
        assertEquals(List.of("1", "5", "9"), triggered);
        assertEquals(List.of(), clicked);
    }

    @Test
    public void auxiliaryKeyHeldGetsHoldInsteadOfKeyAndDigitKeyNever() {
        // The helper waits past the long-press timeout before lifting.
        hold("DEL");
        assertEquals(List.of("DEL"), held);
        assertEquals(List.of(), triggered);

        // Cleared so the check below sees only what holding 5 produces.
        held.clear();
        hold("5");
        assertEquals(List.of(), held);
    }

    @Test
    public void tapIsLeftToTheKeysOwnClick() {
        View key = key("5");
        touch(key, MotionEvent.ACTION_DOWN, center("5"));
        touch(key, MotionEvent.ACTION_UP, center("5"));
        // The Button delivers its click through the main looper, so the looper is idled before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5"), clicked);
        assertEquals(List.of(), triggered);
    }

    // The swipe rules.

    @Test
    public void keyReenteredAfterGapIsNotRepeated() {
        View start = key("2");
        float[] gap = center("5");
        // 50 px below 5's center is the row boundary shared with 8.
        gap[1] += 50; // between the cores of 5 and 8
        touch(start, MotionEvent.ACTION_DOWN, center("2"));
        touch(start, MotionEvent.ACTION_MOVE, center("5"));
        touch(start, MotionEvent.ACTION_MOVE, gap);
        touch(start, MotionEvent.ACTION_MOVE, center("5"));
        touch(start, MotionEvent.ACTION_MOVE, center("8"));
        touch(start, MotionEvent.ACTION_UP, center("8"));
        assertEquals(List.of("2", "5", "8"), triggered);
    }

    @Test
    public void swipeBackToStartKeyEmitsItAgain() {
        // Each return to a key follows a visit to another key, so every entry is reported, unlike
        // the re-entry through a gap above.
        swipe("2", "5", "2", "5");
        assertEquals(List.of("2", "5", "2", "5"), triggered);
    }

    @Test
    public void hiddenAndDisabledKeysAreSkipped() {
        // Both 5 and 6 lie between 4 and 9 on this path, yet only the start and end keys are
        // expected.
        key("5").setVisibility(View.INVISIBLE);
        key("6").setEnabled(false);
        swipe("4", "5", "6", "9");
        assertEquals(List.of("4", "9"), triggered);
    }

    @Test
    public void liftOnKeyEdgeOutsideItsCoreEmitsThatKey() {
        View start = key("1");
        float[] edge = center("2");
        edge[0] -= 30; // inside 2, left of its core, past the 16 px slop around 1
        touch(start, MotionEvent.ACTION_DOWN, center("1"));
        touch(start, MotionEvent.ACTION_MOVE, edge);
        touch(start, MotionEvent.ACTION_UP, edge);
        assertEquals(List.of("1", "2"), triggered);
    }

    @Test
    public void cancelEndsGestureAsUpDoes() {
        View start = key("1");
        touch(start, MotionEvent.ACTION_DOWN, center("1"));
        touch(start, MotionEvent.ACTION_MOVE, center("2"));
        touch(start, MotionEvent.ACTION_CANCEL, center("2"));
        // Sent after the cancel; the expected list shows it adds nothing.
        touch(start, MotionEvent.ACTION_MOVE, center("3"));
        assertEquals(List.of("1", "2"), triggered);
    }

    @Test
    public void throwingSinkDoesNotStopGesture() {
        sinkThrows = true;
        // Every callback throws after recording, yet all three keys still arrive.
        swipe("1", "2", "3");
        assertEquals(List.of("1", "2", "3"), triggered);
    }

    private void hold(String label) {
        View key = key(label);
        touch(key, MotionEvent.ACTION_DOWN, center(label));
        // The extra 50 ms ensures anything scheduled at exactly the long-press timeout has run
        // before UP.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        touch(key, MotionEvent.ACTION_UP, center(label));
    }

    /** Down on the first key, a move to the center of each next one, up on the last. */
    private void swipe(String... labels) {
        View start = key(labels[0]);
        touch(start, MotionEvent.ACTION_DOWN, center(labels[0]));
        for (int index = 1; index < labels.length; index++) {
            touch(start, MotionEvent.ACTION_MOVE, center(labels[index]));
        }
        touch(start, MotionEvent.ACTION_UP, center(labels[labels.length - 1]));
    }

    /** Dispatches an event at screen point {@code at} to {@code target}, in its own coordinates. */
    private static void touch(View target, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Subtracting the target's screen location makes the point target-local; for example, 5's
        // center seen from key 1 becomes (150, 150).
        event.offsetLocation(-location[0], -location[1]);
        target.dispatchTouchEvent(event);
        // The event was obtained from the pool, so it is returned once dispatch finishes.
        event.recycle();
    }

    private float[] center(String label) {
        View key = key(label);
        int[] location = new int[2];
        key.getLocationOnScreen(location);
        // For a 100 px key whose top-left is at screen (x, y), this gives (x + 50, y + 50).
        return new float[] {location[0] + key.getWidth() / 2f, location[1] + key.getHeight() / 2f};
    }

    private View key(String label) {
        // Uses the same length rule as setup; an unknown label falls through and throws with that
        // label as the message.
        for (View key : label.length() == 1 ? digits : auxiliary) {
            if (label(key).equals(label)) {
                return key;
            }
        }
        throw new IllegalArgumentException(label);
    }

    private static String label(View key) {
        // The cast holds because setup only creates Buttons.
        return ((Button) key).getText().toString();
    }
}
