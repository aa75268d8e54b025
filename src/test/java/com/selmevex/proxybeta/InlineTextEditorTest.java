/*
 * Exercises InlineTextEditor against a fresh Robolectric activity and checks both the views it
 * builds and the ordered list of calls recorded by ShadowNorveRia. Text changes are sent at once
 * and sent again 150 ms after the last edit. Showing different text while open first commits the
 * old text, and finishing commits the current text and then sends false. Delete keys, whether from
 * the activity or the IME, are throttled to one per 40 ms. The main looper's shadow clock drives
 * those delays, and each test hides the editor afterwards because its session state outlives a
 * single test.
 */
package com.selmevex.proxybeta;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norveria.ShadowNorveRia;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

/** The editor as the native client calls it; ShadowNorveRia keeps what it was sent. */
@RunWith(RobolectricTestRunner.class)
public class InlineTextEditorTest {
    /**
     * These are the ids the editor gives its bar, edit field, OK button and clear button; the
     * tests find the views by them.
     */
    private static final int BAR_ID = 0x00FF0100;
    private static final int EDIT_ID = 0x00FF0101;
    private static final int OK_ID = 0x00FF0102;
    private static final int CLEAR_ID = 0x00FF0103;

    private Activity activity;
    /**
     * The editor's posted resends and its delete throttle both run on this clock, which the tests
     * advance by hand.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // received is static, so anything left from an earlier test must go first.
        ShadowNorveRia.received.clear();
    }

    @After
    public void closeSession() {
        // Hiding ends the session, and idling runs anything already posted so it can't reach the
        // next test.
        InlineTextEditor.hide(activity);
        looper.idle();
    }

    private EditText edit() {
        return activity.findViewById(EDIT_ID);
    }

    private View bar() {
        return activity.findViewById(BAR_ID);
    }

    /**
     * The shadow reports whether the soft keyboard is currently shown.
     */
    private ShadowInputMethodManager keyboard() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    @Test
    public void showOpensTheBarWithTheFlags() {
        // Mode 0 gives a single line with a Done action and the cursor at the end, 3 for "abc",
        // and shows the keyboard.
        InlineTextEditor.show(activity, "abc", 0);
        EditText edit = edit();
        assertEquals(View.VISIBLE, bar().getVisibility());
        // The bar is added at the top of the activity's content frame.
        assertSame(activity.findViewById(android.R.id.content), bar().getParent());
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) bar().getLayoutParams()).gravity);
        assertEquals("abc", edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());
        assertEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(keyboard().isSoftInputVisible());
        // Opening sends only true; the initial text is not sent back.
        assertEquals(asList(true), ShadowNorveRia.received);

        InlineTextEditor.hide(activity);
        // The captured EditText is checked again after each reopen, so the editor reuses the same
        // view across sessions. Mode 1 is multi-line with at most 4 lines and no Done action, mode
        // 2 uses the password variation, and mode 3 uses no variation.
        InlineTextEditor.show(activity, "abc", 1);
        assertEquals(InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals(4, edit.getMaxLines());
        assertNotEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);

        InlineTextEditor.hide(activity);
        InlineTextEditor.show(activity, "abc", 2);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType() & InputType.TYPE_MASK_VARIATION);

        InlineTextEditor.hide(activity);
        InlineTextEditor.show(activity, "abc", 3);
        assertEquals(0, edit.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void reopeningKeepsTheSameTextAndFlushesOtherText() {
        InlineTextEditor.show(activity, "abc", 0);
        // Showing the same text while already open sends nothing more.
        InlineTextEditor.show(activity, "abc", 0);
        assertEquals(asList(true), ShadowNorveRia.received);

        // Different text first commits "abc" and then reopens with true, with no false in between;
        // the append then sends "xyz!" at once.
        InlineTextEditor.show(activity, "xyz", 0);
        assertEquals("xyz", edit().getText().toString());
        edit().append("!");
        assertEquals(asList(true, "abc", true, "xyz!"), ShadowNorveRia.received);
    }

    @Test
    public void typingIsSentAtOnceAndAgainAfterTheBurst() {
        InlineTextEditor.show(activity, "", 0);
        edit().append("a");
        // Each append is sent at once, giving "a" and then "ab" at 100 ms.
        looper.idleFor(Duration.ofMillis(100));
        edit().append("b");
        // The resend waits 150 ms from the last edit, not the first: at 149 ms after "b" nothing
        // more has arrived.
        looper.idleFor(Duration.ofMillis(149));
        assertEquals(asList(true, "a", "ab"), ShadowNorveRia.received);
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(asList(true, "a", "ab", "ab"), ShadowNorveRia.received);
    }

    @Test
    public void clearEmptiesTheEdit() {
        InlineTextEditor.show(activity, "abc", 0);
        // Clearing counts as an edit, so "" is sent at once.
        activity.findViewById(CLEAR_ID).performClick();
        assertEquals("", edit().getText().toString());
        assertEquals(asList(true, ""), ShadowNorveRia.received);
    }

    @Test
    public void okDoneAndSingleLineEnterFinish() {
        int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // This soft-input mode, set before show, must be restored once the editor finishes.
        activity.getWindow().setSoftInputMode(mode);
        InlineTextEditor.show(activity, "ok", 0);
        InlineTextEditor.show(activity, "ok2", 0);
        // OK commits the current text "ok2" and then sends false, hides the bar and the keyboard.
        activity.findViewById(OK_ID).performClick();
        assertEquals(View.GONE, bar().getVisibility());
        assertFalse(keyboard().isSoftInputVisible());
        assertEquals(mode, activity.getWindow().getAttributes().softInputMode);

        InlineTextEditor.show(activity, "done", 0);
        edit().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, bar().getVisibility());

        InlineTextEditor.show(activity, "enter", 0);
        // In single-line mode a down Enter finishes like Done does, giving the same "text, false"
        // pair.
        edit().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(asList(true, "ok", true, "ok2", false, true, "done", false, true, "enter", false),
            ShadowNorveRia.received);

        ShadowNorveRia.received.clear();
        InlineTextEditor.show(activity, "multi", 1);
        // In multi-line mode Enter is ordinary input: the bar stays open and no false is sent.
        edit().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertFalse(ShadowNorveRia.received.contains(false));
    }

    @Test
    public void hideCancelsThePendingResend() {
        InlineTextEditor.show(activity, "", 0);
        edit().append("a");
        // Hiding cancels the pending 150 ms resend of "a", so after 200 ms only the close notice
        // has followed.
        InlineTextEditor.hide(activity);
        looper.idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(asList(true, "a", false), ShadowNorveRia.received);
    }

    @Test
    public void deleteKeysDeleteAroundTheCursor() {
        // The throttle's last delete may stem from an earlier test, whose clock ran further.
        looper.idleFor(Duration.ofSeconds(10));
        // Deletes are throttled to one per 40 ms, measured from the last accepted delete.
        InlineTextEditor.show(activity, "abcdef", 0);
        EditText edit = edit();
        // Both the down and the up event are consumed, yet only one character before the cursor
        // goes.
        assertTrue(InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertTrue(InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
        assertEquals("abcde", edit.getText().toString());
        // Only 39 ms have passed, so this press is dropped and the text is unchanged.
        looper.idleFor(Duration.ofMillis(39));
        InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("abcde", edit.getText().toString());

        looper.idleFor(Duration.ofMillis(1));
        edit.setSelection(0);
        // At 40 ms a forward delete is accepted and removes the character after the cursor at 0.
        InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        assertEquals("bcde", edit.getText().toString());

        looper.idleFor(Duration.ofMillis(40));
        // With "bcde" selected from 3 back to 1, forward delete removes the whole "cd" selection
        // regardless of which end is the anchor, leaving "be".
        edit.setSelection(3, 1);
        InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        assertEquals("be", edit.getText().toString());

        // The IME's one-char deletes and its delete key events go the same way.
        looper.idleFor(Duration.ofMillis(40));
        InputConnection ic = edit.onCreateInputConnection(new EditorInfo());
        // The cursor sits at 1 after the previous delete, so deleting one character before it
        // leaves "e".
        assertTrue(ic.deleteSurroundingText(1, 0));
        assertEquals("e", edit.getText().toString());
        looper.idleFor(Duration.ofMillis(40));
        assertTrue(ic.sendKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL)));
        assertEquals("", edit.getText().toString());
        // Each accepted delete sent its result exactly once; the dropped press sent nothing.
        assertEquals(asList(true, "abcde", "bcde", "be", "e", ""), ShadowNorveRia.received);

        // Keys other than delete return false, and so do delete keys once the editor is hidden.
        assertFalse(InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        InlineTextEditor.hide(activity);
        assertFalse(InlineTextEditor.onActivityKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
    }
}
