package com.caldador.iris.bootstrap;

import com.threerings.getdown.Log;
import com.threerings.getdown.data.Application;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.security.cert.Certificate;
import java.util.List;

/**
 * An Application whose lock for updates is the instance's update lock that the launcher already holds.
 * Locking the same file again in this JVM would fail. With no lock it behaves as a plain Application.
 */
class IrisApplication extends Application {

    /**
     * Null when the launcher holds no lock. After releaseLock it is null, so later calls use the
     * Application's own locking.
     */
    private FileLock updateLock;

    IrisApplication(FileLock updateLock, File appdir, String appid, List<Certificate> signers,
                    String[] jvmargs, String[] appargs) {
        super(appdir, appid, signers, jvmargs, appargs);
        this.updateLock = updateLock;
    }

    IrisApplication(FileLock updateLock, File appdir, String appid, List<Certificate> signers,
                    List<String> jvmargs, List<String> appargs) {
        this(updateLock, appdir, appid, signers, Util.toStringArray(jvmargs), Util.toStringArray(appargs));
    }

    @Override
    public boolean lockForUpdates() {
        // A held lock counts as taken while it is valid, instead of locking the file a second
        // time.
        return updateLock == null ? super.lockForUpdates() : updateLock.isValid();
    }

    @Override
    public void releaseLock() {
        if (updateLock == null) {
            super.releaseLock();
            return;
        }
        // A failed release is logged, not thrown; the lock is dropped either way.
        try {
            updateLock.release();
        } catch (IOException e) {
            Log.log.warning("Failed to release the update lock", e);
        }
        updateLock = null;
    }
}
