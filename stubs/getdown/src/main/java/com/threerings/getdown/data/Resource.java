// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.data;

import java.io.File;
import java.net.URL;

/** One file of the application: its path in the app dir, the local file and its address. */
public class Resource {
    private final String path;
    private final File local;
    private final URL remote;

    public Resource(String path, File local, URL remote) {
        this.path = path;
        this.local = local;
        this.remote = remote;
    }

    public String getPath() {
        return path;
    }

    public File getLocal() {
        return local;
    }

    public URL getRemote() {
        return remote;
    }

    @Override
    public String toString() {
        return path;
    }
}
