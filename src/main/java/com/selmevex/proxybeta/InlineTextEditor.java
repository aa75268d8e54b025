/*
 * Shows an editing bar pinned to the top of an activity's content view and streams its text to the
 * native client while the user types. show and hide can be called from any thread and post their
 * work to the UI thread. showOnUi builds the bar once or finds it again by id, sets the input type
 * from the flags, attaches a watcher that commits every change at once and again after a 150 ms
 * debounce, and raises the keyboard. finish commits the final text before hideOnUi closes the
 * session. All state is static, so only one session exists at a time.
 */
package com.selmevex.proxybeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveria.NorveRia;

/** Inline text OSD. Open: show keyboard once; keep composing while focused. Close: blur+hidden. */
public final class InlineTextEditor {
    /**
     * These fixed ids let showOnUi and hideOnUi find the bar and its children inside the content
     * view without holding references to the views.
     */
    private static final int BAR_ID = 0x00FF0100;
    private static final int EDIT_ID = 0x00FF0101;
    private static final int OK_ID = 0x00FF0102;
    private static final int CLEAR_ID = 0x00FF0103;
    /**
     * Last text sent through commit; the watcher compares against it and skips text that has not
     * changed.
     */
    private static String lastCommitted = "";
    /**
     * True only while showOnUi loads the initial text, so the watcher ignores that programmatic
     * change.
     */
    private static boolean syncing;
    /**
     * Kept so the watcher can be removed before a new one is attached and when the bar hides,
     * which prevents listeners from stacking on a reused edit.
     */
    private static TextWatcher activeWatcher;
    /**
     * Non-null only while a session is open; onActivityKey deletes in this view.
     */
    private static EditText activeInput;
    private static boolean sessionActive;
    /**
     * Bumped by each scheduled commit and by hideOnUi. A delayed commit runs only if the counter
     * still equals the value it captured.
     */
    private static int commitGeneration;
    /**
     * Uptime of the last accepted delete; deletes that arrive within 40 ms of it are dropped.
     */
    private static long lastDeleteMs;
    /**
     * The window's own soft input mode, saved when a session opens and restored by hideOnUi.
     */
    private static int savedSoftInputMode;

    private InlineTextEditor() {}

    /**
     * EditText that routes single-character deletes from every input path into deleteAroundCursor.
     * These paths are the IME's deleteSurroundingText, key events sent through the input
     * connection, and key events that reach the view.
     */
    private static final class DeleteRoutingEdit extends EditText {
        DeleteRoutingEdit(Context context) {
            super(context);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection base = super.onCreateInputConnection(outAttrs);
            if (base == null) return null;
            return new InputConnectionWrapper(base, true) {
                @Override
                public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                    // Only one-character spans are intercepted; larger spans, such as a word
                    // deletion, fall through to the default behaviour.
                    if (beforeLength == 1 && afterLength == 0) {
                        deleteAroundCursor(DeleteRoutingEdit.this, false);
                        return true;
                    }
                    if (beforeLength == 0 && afterLength == 1) {
                        deleteAroundCursor(DeleteRoutingEdit.this, true);
                        return true;
                    }
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    // Only ACTION_DOWN deletes; the matching up event goes on to super unchanged.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        int code = event.getKeyCode();
                        if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_FORWARD_DEL) {
                            deleteAroundCursor(DeleteRoutingEdit.this, code == KeyEvent.KEYCODE_FORWARD_DEL);
                            return true;
                        }
                    }
                    return super.sendKeyEvent(event);
                }
            };
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // If one keypress reaches several of these paths within 40 ms, the throttle in
            // deleteAroundCursor lets only the first one delete.
            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                deleteAroundCursor(this, keyCode == KeyEvent.KEYCODE_FORWARD_DEL);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * In flags, bit 0 selects multiline and bit 1 selects password; showOnUi reads them.
     */
    public static void show(final Activity activity, final String initialText, final int flags) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOnUi(activity, initialText, flags);
            }
        });
    }

    /**
     * Only tears the session down; unlike finish, it does not commit the current text first.
     */
    public static void hide(final Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOnUi(activity);
            }
        });
    }

    /** @return true if the key was handled. */
    public static boolean onActivityKey(KeyEvent event) {
        // Consumes both the down and up events of DEL and FORWARD_DEL while a session is open, but
        // only the down event deletes. The activity therefore never receives half of a delete
        // keypress. All other keys are left to the caller.
        if (!sessionActive || event == null || activeInput == null) return false;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_FORWARD_DEL) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            deleteAroundCursor(activeInput, keyCode == KeyEvent.KEYCODE_FORWARD_DEL);
        }
        return true;
    }

    private static void showOnUi(final Activity activity, String text, int flags) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        try {
            // ADJUST_PAN with ALWAYS_VISIBLE keeps the keyboard up and pans the window instead of
            // resizing it. A failure here is ignored so the bar still appears.
            if (!sessionActive) savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
            activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Throwable ignored) {
        }

        final float density = activity.getResources().getDisplayMetrics().density;
        // 56 dp converted to pixels; for example, density 2.75 gives 154 px.
        int barHeight = Math.round(56f * density);
        LinearLayout bar = root.findViewById(BAR_ID);
        final EditText edit;
        Button ok;
        Button clear;
        // The bar is built and added to the content view on the first call only. Later calls find
        // it by BAR_ID and reuse its children.
        if (bar == null) {
            bar = new LinearLayout(activity);
            bar.setId(BAR_ID);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setBackgroundColor(0xF2111416);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
            blp.gravity = Gravity.TOP;
            bar.setLayoutParams(blp);
            bar.setPadding(Math.round(8f * density), 0, Math.round(8f * density), 0);
            // Clickable, so touches on the bar's background are consumed instead of reaching the
            // views underneath.
            bar.setClickable(true);

            edit = new DeleteRoutingEdit(activity);
            edit.setId(EDIT_ID);
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            edit.setLayoutParams(elp);
            edit.setBackgroundColor(0xFF2A2E33);
            edit.setTextColor(0xFFFFFFFF);
            edit.setHintTextColor(0xFFAAAAAA);
            edit.setHint("Type here");
            edit.setCursorVisible(true);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            edit.setTypeface(Typeface.SANS_SERIF);
            edit.setPadding(Math.round(10f * density), 0, Math.round(10f * density), 0);
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);

            clear = new Button(activity);
            clear.setId(CLEAR_ID);
            clear.setText("Borrar");
            clear.setAllCaps(false);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                Math.round(84f * density), ViewGroup.LayoutParams.MATCH_PARENT);
            clear.setLayoutParams(clp);

            ok = new Button(activity);
            ok.setId(OK_ID);
            ok.setText("OK");
            ok.setAllCaps(false);
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                Math.round(64f * density), ViewGroup.LayoutParams.MATCH_PARENT);
            ok.setLayoutParams(olp);

            bar.addView(edit);
            bar.addView(clear);
            bar.addView(ok);
            root.addView(bar);
        } else {
            edit = bar.findViewById(EDIT_ID);
            ok = bar.findViewById(OK_ID);
            clear = bar.findViewById(CLEAR_ID);
        }
        if (edit == null) return;

        final String incoming = text != null ? text : "";

        // Reopening while the bar is visible: identical text leaves the session untouched,
        // including its listeners and keyboard. Different text first flushes the current contents
        // to the client, and then the new text replaces them.
        if (sessionActive && bar.getVisibility() == View.VISIBLE) {
            String cur = edit.getText() != null ? edit.getText().toString() : "";
            if (cur.equals(incoming)) return;
            lastCommitted = cur;
            commit(cur);
        }

        disableAutofill(bar, edit);

        // For example, flags 2 gives a single-line password field. Flags 3 gives a multiline field
        // without the password variation, because password is applied only when the field is
        // single-line.
        final boolean multiline = (flags & 1) != 0;
        final boolean password = (flags & 2) != 0;

        edit.setSingleLine(!multiline);
        int type = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (password && !multiline) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if (multiline) {
            edit.setMaxLines(4);
            // Multiline gets no Done action, so Enter inserts a newline. NO_FULLSCREEN and
            // NO_EXTRACT_UI keep the IME from covering the screen with its own extracted text box.
            edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            edit.setInputType(type | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            edit.setInputType(type);
        }

        // Removed before setText so the old watcher does not react to the new text, and so a
        // reused edit never carries two watchers.
        if (activeWatcher != null) {
            edit.removeTextChangedListener(activeWatcher);
            activeWatcher = null;
        }
        syncing = true;
        edit.setText(incoming);
        // The cursor goes to the end of the text. Setting lastCommitted to the same text stops the
        // watcher from resending the starting value.
        edit.setSelection(incoming.length());
        syncing = false;
        lastCommitted = incoming;
        activeInput = edit;

        activeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (syncing) return;
                String cur = s != null ? s.toString() : "";
                // Every real change is committed immediately. scheduleCommit then resends the
                // latest text 150 ms after the last change in a burst.
                if (cur.equals(lastCommitted)) return;
                lastCommitted = cur;
                commit(cur);
                scheduleCommit(edit);
            }
        };
        edit.addTextChangedListener(activeWatcher);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which commits the empty string; focus is
                // then returned to the edit.
                edit.setText("");
                edit.requestFocus();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(activity, edit);
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Enter finishes only single-line input; in multiline mode only an explicit Done
                // action finishes.
                boolean enter = ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && ev.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_DONE || (!multiline && enter)) {
                    finish(activity, edit);
                    return true;
                }
                return false;
            }
        });

        // The session flag is set before the native open notice and before the bar becomes
        // visible; pending delayed commits check it.
        sessionActive = true;
        setEditorOpen(true);
        bar.setVisibility(View.VISIBLE);
        bar.bringToFront();
        showKeyboardOnce(activity, edit);
    }

    private static void disableAutofill(View bar, EditText edit) {
        // Autofill APIs exist from API 26 (O), so earlier devices skip this. The bar and all its
        // descendants are excluded so autofill services neither suggest nor save the typed text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        bar.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /** One IME request when the bar opens. */
    private static void showKeyboardOnce(Activity activity, EditText edit) {
        // Focus comes first because showSoftInput acts on the focused view; SHOW_IMPLICIT is a
        // soft request that the system may decline.
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Debounce: each call bumps commitGeneration and posts a 150 ms check. For example, changes at
     * 0, 50 and 100 ms post generations 1, 2 and 3, and only generation 3 passes its check, at 250
     * ms. That run sends the edit's current text whether or not it equals lastCommitted, so the
     * client always receives a final resend.
     */
    private static void scheduleCommit(final EditText input) {
        final int gen = ++commitGeneration;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gen != commitGeneration || !sessionActive || input == null) return;
                CharSequence cs = input.getText();
                String now = cs != null ? cs.toString() : "";
                lastCommitted = now;
                commit(now);
            }
        }, 150L);
    }

    /**
     * Commits the final text and then hides the bar; the OK button and the Done or Enter action
     * come through here.
     */
    private static void finish(Activity activity, EditText edit) {
        CharSequence cs = edit.getText();
        String cur = cs != null ? cs.toString() : "";
        lastCommitted = cur;
        commit(cur);
        hideOnUi(activity);
    }

    /**
     * Failures from the native call, such as an unlinked native method, are swallowed so typing
     * never crashes the UI.
     */
    private static void commit(String text) {
        try {
            NorveRia.commitText(text != null ? text : "");
        } catch (Throwable ignored) {
        }
    }

    private static boolean editorLinkOk;
    private static boolean editorLinkChecked;

    /**
     * Once the native call has thrown, every later call skips it. Success keeps the link enabled
     * until a failure happens.
     */
    private static void setEditorOpen(boolean open) {
        if (editorLinkChecked && !editorLinkOk) return;
        try {
            NorveRia.setTextEditorOpen(open);
            editorLinkOk = true;
        } catch (Throwable ignored) {
            editorLinkOk = false;
        }
        editorLinkChecked = true;
    }

    private static void deleteAroundCursor(EditText edit, boolean forward) {
        // A delete within 40 ms of the last accepted one is ignored. For example, with deletes at
        // 1000 and 1030 ms only the first acts, and one at 1045 ms acts again.
        long now = SystemClock.uptimeMillis();
        if (now - lastDeleteMs < 40) return;
        lastDeleteMs = now;
        Editable et = edit.getText();
        if (et == null || et.length() == 0) return;
        int selStart = edit.getSelectionStart();
        int selEnd = edit.getSelectionEnd();
        int start = selStart;
        int end = selEnd;
        // A selection dragged backwards reports start after end, so the bounds are swapped.
        if (start > end) {
            start = selEnd;
            end = selStart;
        }
        // A negative bound means the edit has no cursor; in that case the whole text is cleared.
        if (start < 0 || end < 0) {
            et.clear();
            return;
        }
        // A real selection is deleted as a whole, whatever the direction.
        if (start != end) {
            et.delete(start, end);
            return;
        }
        // With a plain cursor, one char is removed after it when forward and before it otherwise;
        // nothing happens at the matching end of the text.
        if (forward) {
            if (start < et.length()) et.delete(start, start + 1);
        } else {
            if (start > 0) et.delete(start - 1, start);
        }
    }

    private static void hideOnUi(Activity activity) {
        // State is cleared and the generation bumped before any view lookup, so a pending delayed
        // commit is cancelled even if the bar cannot be found below. An open session gives the
        // window back its own soft input mode.
        try {
            if (sessionActive) activity.getWindow().setSoftInputMode(savedSoftInputMode);
        } catch (Throwable ignored) {
        }
        sessionActive = false;
        activeInput = null;
        ++commitGeneration;
        setEditorOpen(false);
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        LinearLayout bar = root.findViewById(BAR_ID);
        if (bar == null) return;
        EditText edit = bar.findViewById(EDIT_ID);
        if (activeWatcher != null && edit != null) {
            edit.removeTextChangedListener(activeWatcher);
            activeWatcher = null;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the edit's window token before focus is cleared. The bar
        // is then only set to GONE and stays in the content view for the next showOnUi to reuse.
        if (imm != null && edit != null) imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        if (edit != null) edit.clearFocus();
        bar.setVisibility(View.GONE);
    }

}
