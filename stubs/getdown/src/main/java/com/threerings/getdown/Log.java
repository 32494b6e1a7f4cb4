// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown;

import com.samskivert.util.Logger;

/** Getdown's logger. */
public class Log {
    public static final Logger log = Logger.getLogger("com.threerings.getdown");
}
