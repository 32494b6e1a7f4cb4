/*
 * Test helpers of two kinds: finding AWT and Swing windows and components and acting on them as a
 * user would, and starting child JVMs on the test class path, either the IrisApp program or a
 * process that holds a file lock. Each polling helper waits up to WAIT, checks every 50 ms, and
 * fails with an AssertionError that names what it was waiting for. Clicks that might open a modal
 * dialog are queued on the event dispatch thread and not awaited, so the caller can go on to
 * answer that dialog. Reads of component state go through onEdt.
 */
package com.caldador.iris.bootstrap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives windows as a user does, and starts other JVMs on the test class path. */
final class Harness {
    /**
     * Upper limit, in milliseconds, for the polls in window and waitUntil.
     */
    private static final long WAIT = 30_000;

    /** The showing window with this title, waited for. */
    static Window window(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            Window w = showing(title);
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window \"" + title + "\"");
    }

    static Window showing(String title) {
        for (Window w : Window.getWindows()) {
            // Only Dialog and Frame have titles; any other window gets null and never matches.
            String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
            if (w.isShowing() && title.equals(t)) {
                return w;
            }
        }
        return null;
    }

    static void waitUntil(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // The condition is checked before the deadline, so one that already holds returns without
        // sleeping; a condition that throws ends the wait with its own exception.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Searches depth-first below root, without root itself; a match that is also a container is
     * searched as well, so nested matches come after their parent in the list.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, test));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        // get(0) throws IndexOutOfBoundsException when no button has this text; when several do,
        // the first in depth-first order is used.
        return all(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** Clicks later on the Swing thread, since a click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Clicks a button of the titled window, and waits for that window to close; returns its text. */
    static String answer(String title, String buttonText) throws Exception {
        Window w = window(title);
        // The text is read before the click, because the window may already be gone once the click
        // has run.
        String text = text(w);
        click(button(w, buttonText));
        waitUntil(() -> !w.isShowing(), "\"" + title + "\" to close");
        return text;
    }

    /** The text of a window's labels and text areas. */
    static String text(Container root) throws Exception {
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            // Labels count whether or not they are visible, text components only while showing, so
            // hidden fields add nothing.
            all(root, JLabel.class, l -> true).forEach(l -> text.append(l.getText()).append('\n'));
            all(root, JTextComponent.class, t -> t.isShowing()).forEach(t -> text.append(t.getText()).append('\n'));
            return text.toString();
        });
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Catching inside the task lets its own exception reach the caller unwrapped, instead of
        // being wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Starts a JVM on the test class path, in dir, with its output in out.txt there. */
    static Process java(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        // Under Maven Surefire the test class path is in surefire.test.class.path; java.class.path
        // is the fallback when that property is not set.
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        dir.mkdirs();
        // Standard error is merged into standard output and both go to out.txt in dir, so the
        // child never blocks on a full pipe.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
    }

    /** The stand-in Iris, running on an instance and a workspace (unless -standalone) until destroyed. */
    static Process iris(File instance, File workspace, String... args) throws Exception {
        Process p = java(workspace, Arrays.asList("-Ddevroot=" + instance, "-Dworkspace=" + workspace),
                "com.caldador.iris.standin.IrisApp", args);
        File record = new File(workspace, "iris-standin.log");
        // The program counts as started once iris-standin.log exists in the workspace; before
        // that, lock checks against it could race.
        waitUntil(() -> record.exists(), "the stand-in Iris to start");
        return p;
    }

    /** Another process holding a lock on a file, shared or exclusive, until destroyed. */
    static Process lockHolder(File file, boolean shared) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                LockHolder.class.getName(), file.getPath(), Boolean.toString(shared)).start();
        // LockHolder prints exactly one line after its single attempt, so anything other than
        // locked fails, including null when the child dies before printing.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (!"locked".equals(line)) {
            throw new AssertionError("lock holder: " + line);
        }
        return p;
    }

    /** Holds a lock until ended. */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            FileLockWrapper lock = FileLockWrapper.tryLock(new File(args[0]), Boolean.parseBoolean(args[1]));
            System.out.println(lock == null ? "refused" : "locked");
            // Sleeps without end so that the lock stays held until the parent destroys this
            // process.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /** How many handles this JVM has open on a file. */
    static int handles(File file) throws IOException {
        File target = file.getCanonicalFile();
        int count = 0;
        // Counts the entries of the Linux /proc/self/fd folder whose links resolve to the same
        // canonical path as the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            count += fd.getCanonicalFile().equals(target) ? 1 : 0;
        }
        return count;
    }

    static void end(Process p) throws InterruptedException {
        if (p != null) {
            // Waiting after destroy means the process has ended, and the operating system has
            // dropped its locks, before the caller goes on.
            p.destroy();
            p.waitFor();
        }
    }
}
