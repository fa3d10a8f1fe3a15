/*
 * Each constant fixes its pass count when it is declared. For example, US_DOD_5220_22_M gives 3
 * and every CUSTOM_ mode gives 1.
 */
package com.obvonix.android.sdelete.constants;

/**
 * The overwrite schemes; passes is the number of overwrites each one runs on a file.
 */
public enum DeletionMode {
    US_DOD_5220_22_M(3),
    NIST_800_88(2),
    CUSTOM_ZERO(1),
    CUSTOM_ONE(1),
    CUSTOM_RANDOM(1);

    private final int passes;

    DeletionMode(int passes) {
        this.passes = passes;
    }

    public int getPasses() {
        return passes;
    }
}
