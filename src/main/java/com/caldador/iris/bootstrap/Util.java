package com.caldador.iris.bootstrap;

import java.lang.management.ManagementFactory;
import java.util.List;

class Util {

    static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** This JVM's process id, from its "pid@host" name. */
    static String myProcessId() {
        // A name with no "@" comes back whole.
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }
}
