/*
 * Drives IrisConfigurationLauncher's window inside this JVM through Harness, as a user would:
 * selecting in its two lists, clicking buttons, filling dialogs and typing keys. The working
 * directory is the program root, where instances are created and deleted, and each test points the
 * workspace root at a fresh temporary folder, through a system property or through
 * caldador.properties. Two IrisServer instances run for the whole class from copies of
 * ../iris-server, one open and one that asks for a user name and password. Running programs are
 * Harness.iris child processes that hold instance and workspace locks, and an update in progress
 * is a lock holder on gettingdown.lock. After each test, closeAll disposes every window, ends
 * child processes and deletes everything in the root except log files.
 */
package com.caldador.iris.bootstrap;

import static com.caldador.iris.bootstrap.Harness.all;
import static com.caldador.iris.bootstrap.Harness.answer;
import static com.caldador.iris.bootstrap.Harness.button;
import static com.caldador.iris.bootstrap.Harness.click;
import static com.caldador.iris.bootstrap.Harness.onEdt;
import static com.caldador.iris.bootstrap.Harness.showing;
import static com.caldador.iris.bootstrap.Harness.text;
import static com.caldador.iris.bootstrap.Harness.waitUntil;
import static com.caldador.iris.bootstrap.Harness.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldador.iris.standin.IrisServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Component;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the launcher window does, driven as a user does it, in this JVM's working directory as the program root. */
public class LauncherTest {
    /**
     * Harness.window matches titles exactly, so this must be the launcher window's full title.
     */
    private static final String TITLE = "Caldador Launcher (v5.14)";
    /**
     * System property naming the workspace root; set for each test, or cleared when
     * caldador.properties gives the root instead.
     */
    private static final String WORKSPACE_ROOT = "IrisConfigurationLauncher.workspaceRoot";

    @ClassRule
    public static TemporaryFolder served = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HttpServer server;
    private static HttpServer passwordServer;
    private static String url;
    private static String passwordUrl;

    /**
     * The working directory; instance() writes instance folders here, and closeAll() deletes
     * everything here except .log files.
     */
    private final File root = new File("").getAbsoluteFile();
    private File workspaces;
    /**
     * Child processes started by a test, ended in closeAll so their locks are gone before the next
     * test.
     */
    private final List<Process> processes = new ArrayList<>();

    @BeforeClass
    public static void serve() throws Exception {
        server = startServer("open", null);
        url = "http://localhost:" + server.getAddress().getPort() + "/iris";
        passwordServer = startServer("closed", "iris");
        passwordUrl = "http://localhost:" + passwordServer.getAddress().getPort() + "/iris";
    }

    private static HttpServer startServer(String name, String user) throws Exception {
        File folder = served.newFolder(name);
        FileUtils.copyDirectory(new File("../iris-server"), folder);
        // A non-null user makes the server require that user with a fixed password; the open
        // server gets null for both.
        return IrisServer.start(folder, 0, user, user == null ? null : "secret");
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
        passwordServer.stop(0);
    }

    @Before
    public void roots() throws Exception {
        workspaces = tmp.newFolder("workspaces");
        System.setProperty(WORKSPACE_ROOT, workspaces.getPath());
    }

    @After
    public void closeAll() throws Exception {
        // Windows are disposed on the event dispatch thread, and the call waits until they are
        // gone before processes are ended and files deleted.
        onEdt(() -> {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
        for (Process p : processes) {
            Harness.end(p);
        }
        // Files ending in .log stay, among them the launcher log named after the date and the
        // process id.
        for (File f : root.listFiles()) {
            if (!f.getName().endsWith(".log")) {
                FileUtils.forceDelete(f);
            }
        }
    }

    /** An instance folder as the New instance dialog leaves it; installed, as an update leaves it. */
    private File instance(String name, boolean installed) throws Exception {
        File dir = new File(root, name);
        // An installed instance also gets digest2.txt and the application jar from the open
        // server, as an update leaves them; otherwise only getdown.txt.
        for (String file : installed ? new String[] {"getdown.txt", "digest2.txt", "code/iris-app.jar"}
                : new String[] {"getdown.txt"}) {
            FileUtils.copyURLToFile(new java.net.URL(url + "/" + file), new File(dir, file));
        }
        return dir;
    }

    private File workspace(String instance, String name) {
        // Workspaces live under the workspace root as <instance>/workspaces/<name>, not inside the
        // instance folder.
        File dir = new File(workspaces, instance + "/workspaces/" + name);
        dir.mkdirs();
        return dir;
    }

    private Process iris(File instance, File workspace) throws Exception {
        Process p = Harness.iris(instance, workspace);
        processes.add(p);
        return p;
    }

    private Window start(String... args) throws Exception {
        // main runs in this JVM, so its window can be found through Window.getWindows and awaited
        // by title.
        IrisConfigurationLauncher.main(args);
        return window(TITLE);
    }

    private static JComboBox<?> combo(Container w, int index) {
        // In component order, index 0 is the instance list and index 1 the workspace list.
        return all(w, JComboBox.class, c -> true).get(index);
    }

    private static String selected(Container w, int index) throws Exception {
        return onEdt(() -> String.valueOf(combo(w, index).getSelectedItem()));
    }

    private static void select(Container w, String item) throws Exception {
        onEdt(() -> {
            // Workspace items read instance/workspace, so an item with a slash is looked for in
            // the workspace list and any other in the instance list; an item not found leaves the
            // selection unchanged.
            JComboBox<?> box = combo(w, item.contains("/") ? 1 : 0);
            for (int i = 0; i < box.getItemCount(); i++) {
                if (box.getItemAt(i).toString().equals(item)) {
                    box.setSelectedIndex(i);
                }
            }
            return null;
        });
    }

    /** The n-th button with this text: the instance row's come after the workspace row's. */
    private static AbstractButton nth(Container w, String text, int n) {
        return all(w, AbstractButton.class, b -> text.equals(b.getText())).get(n);
    }

    private static void fill(String title, String... texts) throws Exception {
        Window d = window(title);
        onEdt(() -> {
            // Plain text fields come first and password fields after them, so the texts fill, for
            // example, user name and then password; fields beyond the texts keep what they hold.
            List<JTextField> fields = all(d, JTextField.class, f -> !(f instanceof JPasswordField));
            fields.addAll(all(d, JPasswordField.class, f -> true));
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
            return null;
        });
        // The dialog closes on OK even for a refused entry; the launcher shows it again once the
        // error is answered, which the loops in the tests rely on.
        click(button(d, "OK"));
        waitUntil(() -> !d.isShowing(), title + " to close");
    }

    /** The workspace root as caldador.properties in the program root sets it. */
    private void moveWorkspacesByProperties() throws Exception {
        // Clearing the property makes the launcher take the root from the file written next.
        System.clearProperty(WORKSPACE_ROOT);
        Files.write(new File(root, "caldador.properties").toPath(),
                (WORKSPACE_ROOT + "=" + workspaces.getPath()).getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void startReadsThePropertiesLogsAndListsTheInstances() throws Exception {
        instance("alpha", false);
        moveWorkspacesByProperties();
        File old = new File(root, "old.log");
        File recent = new File(root, "recent.log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // One log is eight days old and one six days old; the launcher deletes the first and keeps
        // the second, so its age limit lies between the two.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L);
        recent.setLastModified(System.currentTimeMillis() - 6 * 24 * 3600_000L);

        Window w = start();
        assertEquals("alpha (" + url + ")", selected(w, 0));
        String text = text(w);
        assertTrue(text, text.contains("Program: " + root.getPath() + "\n"));
        assertTrue(text, text.contains("Workspaces: " + workspaces.getPath() + "\n"));
        // The launcher runs in this JVM, so its log carries this process's id.
        String log = "launcher-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-"
                + ProcessHandle.current().pid() + ".log";
        assertTrue(new File(root, log).exists());
        waitUntil(() -> !old.exists(), "the old log to go");
        assertTrue(recent.delete());

        // no workspace: only the console mode can launch
        assertFalse(button(w, "Launch").isEnabled());
        click(button(w, "Iris - Console Only"));
        waitUntil(() -> button(w, "Launch").isEnabled() && button(w, "Save").isEnabled(), "console mode");
        // In console mode the workspace list is disabled.
        assertFalse(combo(w, 1).isEnabled());
    }

    @Test
    public void newInstanceRefusesBadEntriesThenDownloadsTheBootstrapFiles() throws Exception {
        assertTrue(new File(root, "taken").createNewFile());
        Window w = start();
        // Index 1 picks the instance row's New... button.
        click(nth(w, "New...", 1));
        // Each row holds a server URL, an instance name, the title of the error dialog and a text
        // it must contain; the last row names a server that cannot be reached.
        String[][] refused = {
            {"", "x", "Error", "Server URL field cannot be empty."},
            {"[bad", "x", "Malformed Server URL", "is not a valid URL"},
            {url, "", "Error", "Instance Name field cannot be empty."},
            {url, "taken", "Error", "A file or folder already exists with that name."},
            {"http://localhost:1/iris", "demo", "Error Contacting Server", "Failed to contact server"}};
        for (String[] r : refused) {
            fill("Configure Instance", r[0], r[1], "");
            String text = answer(r[2], "OK");
            assertTrue(text, text.contains(r[3]));
        }
        // The third field names the first workspace; the console workspace is created beside it.
        fill("Configure Instance", url, "demo", "w1");

        waitUntil(() -> ("demo (" + url + ")").equals(selected(w, 0)), "the new instance");
        assertTrue(new File(root, "demo/getdown.txt").isFile());
        assertEquals("demo/w1", selected(w, 1));
        assertTrue(new File(workspaces, "demo/workspaces/w1").isDirectory());
        assertTrue(new File(workspaces, "demo/workspaces/console").isDirectory());
        assertNull(showing("Configure Instance"));
    }

    @Test
    public void serverPasswordIsAskedForAndCancelIsReported() throws Exception {
        Window w = start();
        click(nth(w, "New...", 1));
        fill("Configure Instance", passwordUrl, "closed", "");
        // Cancelling the password dialog makes contacting the server fail with status 401, which
        // the error dialog shows.
        answer("Authentication Required", "Cancel");
        assertTrue(answer("Error Contacting Server", "OK").contains("401"));
        fill("Configure Instance", passwordUrl, "closed", "");
        String text = text(window("Authentication Required"));
        assertTrue(text, text.contains("is requesting your user name and password"));
        // User name and password, in the field order that fill uses.
        fill("Authentication Required", "iris", "secret");
        waitUntil(() -> new File(root, "closed/getdown.txt").isFile(), "the instance");
    }

    @Test
    public void newWorkspaceRefusesReservedAndExistingNames() throws Exception {
        instance("demo", false);
        workspace("demo", "w1");
        moveWorkspacesByProperties();
        Window w = start();
        click(nth(w, "New...", 0));
        // The new-workspace dialog proposes Default as the name.
        assertEquals("Default", onEdt(() -> all(window("Input"), JTextField.class, f -> true).get(0).getText()));
        // The reserved names are refused regardless of case, as CONSOLE is reported as "console";
        // w1 is refused because it already exists.
        String[][] refused = {{"cache", "\"cache\" is not allowed"}, {"CONSOLE", "\"console\" is not allowed"},
            {"w1", "already exists"}};
        for (String[] r : refused) {
            fill("Input", r[0]);
            String text = answer("Error Creating Workspace", "OK");
            assertTrue(text, text.contains(r[1]));
        }
        fill("Input", "w2");
        assertTrue(new File(workspaces, "demo/workspaces/w2").isDirectory());
        assertEquals("demo/w2", selected(w, 1));
    }

    @Test
    public void deleteWorkspaceAsksAndIsRefusedWhileIrisHoldsIt() throws Exception {
        File demo = instance("demo", false);
        File w1 = workspace("demo", "w1");
        File w2 = workspace("demo", "w2");
        // The process on w1 holds that workspace's lock, so deleting w2 works while deleting w1 is
        // refused.
        iris(demo, w1);
        Window w = start();
        select(w, "demo/w2");
        click(nth(w, "Delete...", 0));
        answer("Delete Workspace", "Cancel");
        assertTrue(w2.isDirectory());
        click(nth(w, "Delete...", 0));
        answer("Delete Workspace", "OK");
        waitUntil(() -> !w2.exists(), "the workspace to go");
        // After w2 is deleted, the selection moves to the remaining w1.
        assertEquals("demo/w1", selected(w, 1));

        click(nth(w, "Delete...", 0));
        answer("Delete Workspace", "OK");
        assertTrue(answer("Execution Conflict", "OK").contains("has workspace \"w1\" locked"));
        assertTrue(w1.isDirectory());
    }

    @Test
    public void deleteInstanceIsRefusedWhileIrisRunsOnIt() throws Exception {
        File demo = instance("demo", false);
        Process running = iris(demo, workspace("demo", "w1"));
        Window w = start();
        click(nth(w, "Delete...", 1));
        answer("Delete Instance", "OK");
        assertTrue(answer("Execution Conflict", "OK").contains("has the instance locked"));
        assertTrue(demo.isDirectory());

        // With the process ended the instance lock is free, so the delete succeeds and the
        // instance list is left empty.
        Harness.end(running);
        click(nth(w, "Delete...", 1));
        answer("Delete Instance", "OK");
        waitUntil(() -> !demo.exists(), "the instance to go");
        assertEquals(0, (int) onEdt(() -> combo(w, 0).getItemCount()));
    }

    private List<String> save(Window w, String defaultName) throws Exception {
        click(button(w, "Save"));
        Window d = window("Save Iris file");
        JFileChooser chooser = all(d, JFileChooser.class, c -> true).get(0);
        // The chooser proposes <instance>-<workspace>.iris, or .irisconsole in console mode.
        assertEquals(defaultName, chooser.getSelectedFile().getName());
        File target = new File(tmp.getRoot(), "mine");
        onEdt(() -> {
            chooser.setSelectedFile(target);
            chooser.approveSelection();
            return null;
        });
        waitUntil(() -> !d.isShowing(), "the chooser to close");
        // An empty task on the event dispatch thread waits for the events queued before it to be
        // handled.
        onEdt(() -> null);
        // The chooser is given mine with no extension, and the launcher adds the one from the
        // proposed name: mine becomes mine.iris or mine.irisconsole.
        File saved = new File(target.getPath() + defaultName.substring(defaultName.lastIndexOf('.')));
        assertTrue(saved.canExecute());
        List<String> lines = lines(saved);
        assertTrue(saved.delete());
        return lines;
    }

    @Test
    public void saveWritesAnExecutableIrisFileInEitherMode() throws Exception {
        instance("demo", false);
        workspace("demo", "w1");
        Window w = start();
        // The #! line holds the canonical path of the root's launcher script.
        String start = "#!" + root.getCanonicalPath() + "/CaldadorLauncher.sh";
        assertEquals(Arrays.asList(start, "instance = demo", "workspace = w1", "consolemode = false"),
                save(w, "demo-w1.iris"));
        click(button(w, "Iris - Console Only"));
        assertEquals(Arrays.asList(start, "instance = demo", "workspace = console", "consolemode = true"),
                save(w, "demo-console.irisconsole"));
    }

    @Test
    public void irisFileErrorsAreShownOverTheLauncher() throws Exception {
        instance("demo", false);
        workspace("demo", "w1");
        File folder = tmp.newFolder("folder");
        // Each case holds an argument, the file content to write or null to pass the argument
        // unchanged, and the text the error must contain.
        String[][] cases = {
            {"Advanced", null, "is no longer a valid argument"},
            {new File(tmp.getRoot(), "missing.iris").getPath(), null, "does not exist"},
            {folder.getPath(), null, "is not a file"},
            {"other.iris", "name = value", "does not appear to be an Caldador Iris configuration file"},
            {"part.iris", "instance = demo\nconsolemode = false", "was incorrect"},
            {"noinst.iris", "instance = nope\nworkspace = w1\nconsolemode = false", "instance \"nope\", which does not exist"},
            {"nows.iris", "instance = demo\nworkspace = nope\nconsolemode = false", "workspace \"nope\", which does not exist"}};
        for (String[] c : cases) {
            String arg = c[0];
            if (c[1] != null) {
                // When content is given, the argument becomes the path of a new temporary file
                // with that name and content.
                arg = tmp.newFile(c[0]).getPath();
                Files.write(new File(arg).toPath(), c[1].getBytes(StandardCharsets.UTF_8));
            }
            Window w = start(arg);
            String text = answer("Invalid Argument", "OK");
            assertTrue(text, text.contains(c[2]));
            // The error dialog shows over the launcher, which stays open; it is disposed before
            // the next case, since each start opens a new window.
            assertTrue(w.isShowing());
            onEdt(() -> {
                w.dispose();
                return null;
            });
        }
    }

    @Test
    public void launchBesideARunningIrisStartsItDirectlyOrReportsWhyNot() throws Exception {
        File demo = instance("demo", true);
        File w1 = workspace("demo", "w1");
        File w2 = workspace("demo", "w2");
        Files.write(new File(workspaces, "jvmargs.txt").toPath(), "-Djava.awt.headless=true".getBytes());
        Process running = iris(demo, w1);

        Window w = start();
        select(w, "demo/w2");
        click(button(w, "Launch"));
        waitUntil(() -> new File(w2, "iris-standin.log").exists(), "Iris in w2");
        // With w1 already running, launching w2 starts it at once; no update window appears, and
        // the launcher closes.
        waitUntil(() -> !w.isShowing(), "the launcher to close");
        assertNull(showing("Caldador Iris"));

        // Appending a byte makes the jar differ from what the instance recorded, and with the
        // instance in use the launcher reports it as inconsistent.
        Files.write(new File(demo, "code/iris-app.jar").toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        Window again = start();
        select(again, "demo/w2");
        click(button(again, "Launch"));
        assertTrue(answer("Launch Failed", "OK").contains("is in an inconsistent state"));

        select(again, "demo/w1");
        click(button(again, "Launch"));
        // w1 is still held by the running process.
        assertTrue(answer("Execution Conflict", "OK").contains("has workspace \"w1\" locked"));

        Harness.end(running);
        // With the running process ended, an exclusive lock on gettingdown.lock held by another
        // process makes the launch wait; Stop Waiting returns to the launcher without a failure
        // window.
        Process updater = Harness.lockHolder(new File(demo, "gettingdown.lock"), false);
        processes.add(updater);
        click(button(again, "Launch"));
        answer("Waiting for Update", "Stop Waiting");
        onEdt(() -> null);
        assertTrue(again.isShowing());
        assertNull(showing("Failed to launch"));
    }

    @Test
    public void enterLaunchesUnlessAListIsOpenAndEscapeCloses() throws Exception {
        File demo = instance("demo", true);
        iris(demo, workspace("demo", "w1"));
        Window w = start();
        focus(w);
        onEdt(() -> {
            // With the workspace list's popup open, Enter closes the list instead of launching, so
            // no conflict dialog appears within a second.
            combo(w, 1).showPopup();
            return null;
        });
        type(w, KeyEvent.VK_ENTER);
        Thread.sleep(1000);
        assertNull(showing("Execution Conflict"));
        assertFalse(combo(w, 1).isPopupVisible());

        focus(w);
        // With the list closed, Enter launches, and because w1 is held the conflict dialog
        // appears.
        type(w, KeyEvent.VK_ENTER);
        answer("Execution Conflict", "OK");
        click(button(w, "Cancel"));
        waitUntil(() -> !w.isShowing(), "Cancel to close the launcher");

        Window other = start();
        focus(other);
        // Escape closes the launcher without launching.
        type(other, KeyEvent.VK_ESCAPE);
        waitUntil(() -> !other.isShowing(), "Escape to close the launcher");
    }

    /** Gives the workspace list the focus. */
    private static void focus(Window w) throws Exception {
        Component focused = combo(w, 1);
        if (!focused.isFocusOwner()) {
            // a click on the splash picture gives the window the focus back
            Robot robot = new Robot();
            robot.mouseMove(w.getX() + 40, w.getY() + 100);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            // The click gives the window the focus; the request then moves it to the list, and the
            // wait confirms it arrived.
            onEdt(focused::requestFocusInWindow);
            waitUntil(focused::isFocusOwner, "focus");
        }
    }

    /** Presses and releases a key in the workspace list, as the keyboard would. */
    private static void type(Window w, int key) throws Exception {
        Component focused = combo(w, 1);
        // Both events are queued on the event dispatch thread and sent straight to the list; the
        // empty task that follows waits until both are handled.
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            SwingUtilities.invokeLater(() -> focused.dispatchEvent(
                    new KeyEvent(focused, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
        }
        onEdt(() -> null);
    }
}
