package com.aldetor.android.zzb;

/**
 * Asks MainActivity for its soft input mode: adjustResize when set, else adjustPan.
 */
public class SetSoftInput {

    public final boolean adjustResize;

    public SetSoftInput(boolean adjustResize) {
        this.adjustResize = adjustResize;
    }
}
