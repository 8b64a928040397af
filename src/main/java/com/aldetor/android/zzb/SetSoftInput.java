package com.aldetor.android.zzb;

/**
 * Asks MainActivity for its soft input mode: adjustResize when isTrue, else adjustPan.
 */
public class SetSoftInput {

    public final boolean isTrue;

    public SetSoftInput(boolean isTrue) {
        this.isTrue = isTrue;
    }
}
