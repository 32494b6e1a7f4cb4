// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.util;

/** Told how far a long task has come. */
public interface ProgressObserver {
    void progress(int percent);
}
