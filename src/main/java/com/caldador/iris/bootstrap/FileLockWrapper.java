/*
 * Wraps a FileLock over the whole of a lock file together with the channel that obtained it, so
 * one release() frees the lock and closes that channel. The static factories open the file
 * (creating it if needed), try to lock the range from 0 to Long.MAX_VALUE, and on refusal or I/O
 * error close the channel themselves. tryLock makes one attempt. The timed variants retry every
 * 100 ms until a lock is granted, the timeout passes or the thread is interrupted. tryLockAny
 * prefers an exclusive lock but accepts a shared one.
 */
package com.caldador.iris.bootstrap;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

public class FileLockWrapper extends FileLock {

    private final File lockFile;
    /**
     * Channel opened solely to obtain fileLock. The wrapper owns it, and only release() closes it.
     */
    private final Channel fileLockSource;
    private final FileLock fileLock;

    /**
     * Passes the inner lock's channel, position, size and sharing mode to the FileLock base, so
     * the inherited accessors report the same values as the inner lock.
     */
    private FileLockWrapper(FileLock fileLock, Channel fileLockSource, File lockFile) {
        super(fileLock.channel(),
                fileLock.position(),
                fileLock.size(),
                fileLock.isShared());
        if(fileLock == null || fileLockSource == null || lockFile == null) {
            throw new IllegalArgumentException("All arguments must be non-null.  Parameters were fileLock=" + fileLock
            + " fileLockSource=" + fileLockSource + " lockFile=" + lockFile);
        }
        this.lockFile = lockFile;
        this.fileLockSource = fileLockSource;
        this.fileLock = fileLock;
    }

    /**
     * Delegates to the inner lock, because the base state is never touched. release() relies on
     * this to make repeat calls do nothing.
     */
    @Override
    public boolean isValid() {
        return fileLock.isValid();
    }

    @Override
    public synchronized void release() {
        if(!isValid()) {
            return;
        }
        // Both steps always run. If both fail, the release error is kept over the close error, and
        // whichever is kept is rethrown unchecked with the lock file's absolute path.
        IOException theError = null;
        try {
            fileLock.release();
        } catch(IOException e) {
            theError = e;
        } finally {
            try {
                fileLockSource.close();
            } catch(IOException e) {
                theError = theError == null ? e : theError;
            }
        }
        if(theError != null) {
            throw new RuntimeException("Error while releasing lock for: " + lockFile.getAbsolutePath(),
                    theError);
        }
    }

    /**
     * CREATE makes the lock file when it is absent. READ and WRITE are both needed because
     * FileChannel requires a readable channel for shared locks and a writable one for exclusive
     * locks.
     */
    private static FileChannel getFileChannel(File lockFile) throws IOException {
        return FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    /**
     * Returns null at once when neither mode is wanted, and also when no lock is obtained before
     * the deadline or an interrupt. The caller owns any returned wrapper and must release it.
     */
    private static FileLockWrapper tryLockAny(File lockFile, boolean wantExclusive, boolean wantShared,
                                              long timeoutMillis)
            throws IOException {
        if(!wantExclusive && !wantShared) {
            return null;
        }
        final FileChannel channel = getFileChannel(lockFile);
        // A timeout of 0 or less sets the deadline to now. With timeout 0 the loop makes one
        // attempt, sleeps 100 ms and stops. With a negative timeout the check below never ends the
        // loop, so it waits until a lock is granted or the thread is interrupted.
        final long endTime = System.currentTimeMillis()
                + (timeoutMillis > 0 ? timeoutMillis : 0);
        FileLock lock = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if(wantExclusive) {
                    // lock is always null on entry to each pass, since any non-null lock ends the
                    // loop below.
                    lock = channel.tryLock(0L, Long.MAX_VALUE, false);
                }
                if (lock == null && wantShared) {
                    lock = channel.tryLock(0L, Long.MAX_VALUE, true);
                }
                if (lock == null) {
                    //noinspection BusyWait
                    Thread.sleep(100);
                }
                if (lock != null || (timeoutMillis >= 0 && endTime <= System.currentTimeMillis())) {
                    break;
                }
            }
        } catch(InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch(IOException e) {
            channel.close();
            throw e;
        }
        if (lock != null) {
            return new FileLockWrapper(lock, channel, lockFile);
        }
        // refused: a lock this JVM held on the file would have thrown instead, so closing frees none
        channel.close();
        return null;
    }

    public static FileLockWrapper tryLockAny(File lockFile, long timeoutMillis) throws IOException {
        // Asks for either mode, exclusive first, and waits as tryLockAny describes for the given
        // timeout.
        return tryLockAny(lockFile, true, true, timeoutMillis);
    }

    /**
     * Makes a single non-blocking attempt. It returns null, with the channel closed, when another
     * holder refuses the requested mode.
     */
    public static FileLockWrapper tryLock(File lockFile, boolean shared) throws IOException {
        final FileChannel channel = getFileChannel(lockFile);
        final FileLock fileLock;
        try {
            fileLock = channel.tryLock(0L, Long.MAX_VALUE, shared);
        } catch(IOException e) {
            channel.close();
            throw e;
        }
        if(fileLock != null) {
            return new FileLockWrapper(fileLock, channel, lockFile);
        }
        channel.close();
        return null;
    }

    public static FileLockWrapper tryLock(File lockFile, boolean shared, long timeoutMillis) throws IOException {
        // Only the requested mode is attempted: shared=true tries only a shared lock and
        // shared=false only an exclusive one, never falling back to the other.
        return tryLockAny(lockFile, !shared, shared, timeoutMillis);
    }
}
