/*
 * Native hooks that receive committed editor text and the editor's open state.
 */
package com.norveria;

public final class NorveRia {
    private NorveRia() {}

    public static native void commitText(String text);

    public static native void setTextEditorOpen(boolean open);
}
