/*
 * Stand-in for the native client's side of NorveRia: the app's native library is not part of this
 * project. A Robolectric shadow that keeps, in order, what the editor sent: each committed text as a
 * String, and each open or closed notice as a Boolean.
 */
package com.norveria;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NorveRia.class)
public class ShadowNorveRia {
    /** Robolectric calls no resetter of this shadow: whoever reads this clears it first. */
    public static final List<Object> received = new ArrayList<>();

    @Implementation
    protected static void commitText(String text) {
        received.add(text);
    }

    @Implementation
    protected static void setTextEditorOpen(boolean open) {
        received.add(open);
    }
}
