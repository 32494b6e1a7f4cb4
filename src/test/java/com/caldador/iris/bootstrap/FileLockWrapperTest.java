/*
 * Tests FileLockWrapper against a lock held by a separate JVM started with Harness.lockHolder,
 * because a second lock on the same file inside this JVM would throw instead of being refused. The
 * tests cover refusal while another process holds an exclusive lock, shared locks existing side by
 * side, waiting with a timeout until the holder ends, and release freeing both the lock and its
 * channel.
 */
package com.caldador.iris.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anotherProcessesExclusiveLockRefusesEveryLockUntilItsTimeoutEnds() throws Exception {
        File file = tmp.newFile("x.lock");
        Process holder = Harness.lockHolder(file, false);
        try {
            assertNull(FileLockWrapper.tryLock(file, false));
            assertNull(FileLockWrapper.tryLock(file, true));
            assertNull(FileLockWrapper.tryLockAny(file, 0));
            long start = System.currentTimeMillis();
            // The three-argument tryLock keeps trying until its 500 ms limit has passed, so a
            // refused call returns null no earlier than that, as the next line checks.
            assertNull(FileLockWrapper.tryLock(file, true, 500));
            assertTrue(System.currentTimeMillis() - start >= 500);
            // refused attempts leave no handle open: one collected later would free a lock taken since
            assertEquals(0, Harness.handles(file));
        } finally {
            Harness.end(holder);
        }
    }

    @Test
    public void sharedLocksStandBesideEachOtherAndAnyFallsBackToShared() throws Exception {
        File file = tmp.newFile("x.lock");
        Process holder = Harness.lockHolder(file, true);
        try {
            assertNull(FileLockWrapper.tryLock(file, false));
            // With zero wait, tryLockAny is refused the exclusive lock but still gets a shared
            // one, because the holder's lock is shared too.
            FileLockWrapper any = FileLockWrapper.tryLockAny(file, 0);
            assertTrue(any.isShared());
            any.release();
            FileLockWrapper shared = FileLockWrapper.tryLock(file, true);
            assertTrue(shared.isShared() && shared.isValid());
            shared.release();
        } finally {
            Harness.end(holder);
        }
    }

    @Test
    public void waitingGetsTheLockOnceTheOtherProcessLetsGo() throws Exception {
        File file = tmp.newFile("x.lock");
        Process holder = Harness.lockHolder(file, false);
        // A second thread ends the holder after half a second, while the main thread is already
        // blocked in the 20-second wait below.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                Harness.end(holder);
            } catch (InterruptedException ignored) {
            }
        }).start();
        FileLockWrapper lock = FileLockWrapper.tryLock(file, false, 20_000);
        assertNotNull(lock);
        assertFalse(lock.isShared());
        // The lock can only have been granted once the holder process had ended.
        assertFalse(holder.isAlive());
        lock.release();
    }

    @Test
    public void releaseFreesTheFileForTheNextLock() throws Exception {
        // The file does not exist yet: tryLockAny creates it, and with no other holder it gets an
        // exclusive lock.
        File file = new File(tmp.getRoot(), "new.lock");
        FileLockWrapper lock = FileLockWrapper.tryLockAny(file, 0);
        assertFalse(lock.isShared());
        lock.release();
        assertFalse(lock.isValid());
        assertFalse(lock.channel().isOpen());
        // a lock still held in this JVM would make the next one throw
        FileLockWrapper.tryLock(file, false).release();
    }
}
