/*
 * Runs the packaged launcher script end to end, as a user would, from a temporary program root
 * copied from target, against an IrisServer that serves a copy of target/iris-server. Before each
 * test, install() sets up a demo instance as the New instance dialog leaves it, with jvmargs.txt
 * files at the program root, in the instance and in a workspace. Each test runs the launcher as a
 * separate process, waits for it to exit with status 0, and reads the lines that the launched
 * program appends to iris-standin.log in the workspace.
 */
package com.caldador.iris.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caldador.iris.standin.IrisServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Launches from .iris files, run as a user runs them: the built program in its own root folder. */
public class LaunchIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());
    private HttpServer server;
    private File root;
    private File demo;

    @Before
    public void install() throws Exception {
        File site = tmp.newFolder("site");
        FileUtils.copyDirectory(new File("target/iris-server"), site);
        server = IrisServer.start(site, 0, null, null);
        root = tmp.newFolder("root");
        FileUtils.copyDirectory(new File("target/caldador"), root);
        // The script must be executable both for the #! line of a saved .iris file and for the
        // direct call in the console test.
        new File(root, "CaldadorLauncher.sh").setExecutable(true);
        // an instance as New instance leaves it, with a file that its update must remove
        demo = new File(root, "demo");
        FileUtils.copyFile(new File(site, "getdown.txt"), new File(demo, "getdown.txt"));
        write(new File(demo, "code/stray.txt"), "old");
        // Program root, instance and workspace each add JVM arguments; the first test checks that
        // they appear in that order.
        write(new File(root, "jvmargs.txt"), "# the stand-in Iris records and exits\n-Djava.awt.headless=true\n");
        write(new File(demo, "jvmargs.txt"), "-Dfrom.instance=1");
        write(new File(demo, "workspaces/w1/jvmargs.txt"), "-Dfrom.workspace=1");
        new File(demo, "workspaces/console").mkdirs();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
        // A launcher that runs longer than 90 seconds or exits with a nonzero status fails the
        // test.
        assertTrue("the launcher to end", p.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    private List<String> record(String workspace) throws Exception {
        return Files.readAllLines(new File(demo, "workspaces/" + workspace + "/iris-standin.log").toPath());
    }

    @Test
    public void runningASavedIrisFileUpdatesCleansAndStartsIris() throws Exception {
        File saved = tmp.newFile("demo-w1.iris");
        // The #! line makes the system run the launcher script with this file as its argument when
        // the file is executed.
        write(saved, "#!" + root + "/CaldadorLauncher.sh\ninstance = demo\nworkspace = w1\nconsolemode = false\n");
        saved.setExecutable(true);
        run(tmp.getRoot(), "./demo-w1.iris");

        File jar = new File(demo, "code/iris-app.jar");
        assertTrue(jar.isFile());
        assertFalse(new File(demo, "code/stray.txt").exists());
        String line = record("w1").get(0);
        // No program arguments, the workspace folder under the instance's workspaces, and logs
        // under the instance's logs folder.
        assertTrue(line, line.startsWith("args=[] devroot=" + demo + " workspace=" + demo + "/workspaces/w1 logPath="
                + demo + "/logs jvm="));
        int at = 0;
        // Each indexOf starts where the previous match was found, so every argument must come
        // after the one before it: the root, instance and workspace jvmargs, then the -D settings,
        // then the GC log option.
        for (String arg : new String[] {"-Djava.awt.headless=true", "-Dfrom.instance=1", "-Dfrom.workspace=1",
            "-Ddevroot=" + demo, "-Dworkspace=", "-DIrisConsole.logPath=",
            "-Xloggc:" + demo + "/logs/iris_w1.gc_detailed.%t.%p.log"}) {
            at = line.indexOf(arg, at);
            assertTrue(arg + " in order in " + line, at > 0);
        }

        // up to date: nothing is downloaded again
        jar.setLastModified(1_000_000_000_000L);
        run(tmp.getRoot(), "./demo-w1.iris");
        assertEquals(1_000_000_000_000L, jar.lastModified());
        assertEquals(2, record("w1").size());
    }

    @Test
    public void consoleFileLaunchesStandaloneWithoutTakingTheWorkspaceLock() throws Exception {
        write(tmp.newFile("demo.irisconsole"), "instance = demo\nworkspace = console\nconsolemode = true\n");
        // This JVM holds the console workspace's iris.lock exclusively, yet the launch below
        // succeeds, so console mode never asks for that lock.
        FileLockWrapper held = FileLockWrapper.tryLock(new File(demo, "workspaces/console/iris.lock"), false);
        assertNotNull(held);
        run(tmp.getRoot(), root + "/CaldadorLauncher.sh", "demo.irisconsole");
        held.release();
        assertTrue(record("console").get(0).startsWith("args=[-standalone] "));
    }
}
