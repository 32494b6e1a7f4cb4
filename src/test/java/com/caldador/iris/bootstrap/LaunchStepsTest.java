/*
 * Calls the steps of a launch directly, with no window and no server.
 * IrisConfigurationLauncher.doPreLaunch runs prelaunch.txt from an instance folder and returns
 * null on success or an error message on the first failure; cleanResourceFolders deletes files
 * under getdown.txt's clean targets that are not listed as code; IrisGetdown.checkForLaunchError
 * tells whether a started process failed within a time limit.
 */
package com.caldador.iris.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The steps of a launch: user configuration, cleaning, and the check that Iris did not die. */
public class LaunchStepsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String preLaunch(String text) throws Exception {
        File instance = tmp.getRoot();
        Files.write(new File(instance, "prelaunch.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The temporary root serves as the instance folder, and each call overwrites its
        // prelaunch.txt.
        return IrisConfigurationLauncher.doPreLaunch(instance);
    }

    @Test
    public void userConfigurationRunsCommandsAndJavaFromThePrelaunchJarsInOrder() throws Exception {
        // With no prelaunch.txt at all, the step succeeds and returns null.
        assertNull(IrisConfigurationLauncher.doPreLaunch(tmp.getRoot()));

        // a class that is only in a jar under <instance>/prelaunch/
        File src = tmp.newFolder("src");
        // Hook.run writes a[2] to the file named by a[1] and returns a[0] as an Integer; a nonzero
        // result is reported as a failure.
        Files.write(new File(src, "Hook.java").toPath(), ("public class Hook { public static Integer run(String[] a)"
                + " throws Exception { java.nio.file.Files.write(java.nio.file.Paths.get(a[1]), a[2].getBytes());"
                + " return Integer.valueOf(a[0]); } }").getBytes(StandardCharsets.UTF_8));
        // getSystemJavaCompiler is null on a runtime without a compiler; with no -d option,
        // Hook.class is written beside its source, outside the class path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "Hook.java").getPath()));
        // The jar sits one folder below prelaunch, so jars in its subfolders are loaded too.
        File jar = new File(tmp.newFolder("prelaunch", "lib"), "hook.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Hook.class"));
            out.write(Files.readAllBytes(new File(src, "Hook.class").toPath()));
        }

        // The first exec splits on spaces, and the command runs in the instance folder, as the
        // check on where shows. After separator = ; the sh line keeps "echo a b > words" as one
        // argument, and the java line passes "0", a path and "from a jar" to Hook.run.
        assertNull(preLaunch("exec = sh -c pwd>where\nseparator = ;\nexec = sh;-c;echo a b > words\n"
                + "java = Hook;run;0;" + new File(tmp.getRoot(), "hook") + ";from a jar\n"));
        assertEquals(tmp.getRoot().getCanonicalPath(), read("where"));
        assertEquals("a b", read("words"));
        assertEquals("from a jar", read("hook"));

        // In this file there is no separator line, so splitting is back on spaces; Hook returns 3,
        // which becomes the failure message.
        assertEquals("Java command \"Hook.run\" failed with return value 3", preLaunch("java = Hook run 3 " + tmp.newFile() + " x"));
        assertTrue(preLaunch("java = NoSuchHook").startsWith("Could not load class NoSuchHook"));
        assertTrue(preLaunch("java = Hook absent").startsWith("Could not load method absent"));
    }

    @Test
    public void userConfigurationStopsAtTheFirstFailure() throws Exception {
        // The first failing exec ends the step, so the touch after it never creates the file.
        assertEquals("Command \"false\" failed with exit code 1.", preLaunch("exec = false\nexec = touch after"));
        assertFalse(new File(tmp.getRoot(), "after").exists());
        assertTrue(preLaunch("exec = no-such-command").startsWith("Command \"no-such-command\" failed: "));
        // An unknown key is itself a failure, so the exec on the following line is not run.
        assertEquals("Unknown User Configuration property: copy", preLaunch("copy = a b\nexec = touch after"));
        assertFalse(new File(tmp.getRoot(), "after").exists());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void cleaningKeepsTheCodeAndRemovesTheRestUnderTheCleanTargets() throws Exception {
        File dir = tmp.getRoot();
        // iris.jar and lib/a.jar are listed as code; the folder code and the single file
        // lib/old.jar are clean targets.
        Files.write(new File(dir, "getdown.txt").toPath(), ("appbase = http://localhost/iris\ncode = code/iris.jar\n"
                + "code = lib/a.jar\nclean_target = code\nclean_target = lib/old.jar\n").getBytes(StandardCharsets.UTF_8));
        String[] files = {"code/iris.jar", "code/iris.jarv", "code/stray.jar", "code/old/x.jar", "lib/a.jar",
                "lib/old.jar", "lib/other.jar"};
        for (String f : files) {
            File file = new File(dir, f);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        List<String> report = new ArrayList<>();
        IrisConfigurationLauncher.cleanResourceFolders(dir, report::add);

        // Under the target code, iris.jar and iris.jarv stay, while stray.jar and old/x.jar go;
        // lib/a.jar is not under a target and stays; lib/old.jar is a target itself and goes;
        // lib/other.jar is under no target and stays.
        boolean[] kept = {true, true, false, false, true, false, true};
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], kept[i], new File(dir, files[i]).exists());
        }
        assertFalse(new File(dir, "code/old").exists());
        // A subfolder emptied by cleaning is removed and reported through the callback, but the
        // target folder itself stays.
        assertTrue(new File(dir, "code").isDirectory());
        assertTrue(report.toString(), report.contains("Deleted empty directory: " + new File(dir, "code/old")));
    }

    @Test
    public void launchCheckReportsAProcessThatFailsAtOnceButNotOneThatRuns() throws Exception {
        // false exits at once with status 1, which counts as a launch error; true exits at once
        // with status 0, which does not.
        assertTrue(IrisGetdown.checkForLaunchError(new ProcessBuilder("false").start(), 5000));
        assertFalse(IrisGetdown.checkForLaunchError(new ProcessBuilder("true").start(), 5000));
        Process running = new ProcessBuilder("sleep", "30").start();
        long start = System.currentTimeMillis();
        // A process still running when the limit ends is not an error, and the check waits the
        // whole 500 ms before saying so.
        assertFalse(IrisGetdown.checkForLaunchError(running, 500));
        assertTrue(System.currentTimeMillis() - start >= 500);
        running.destroy();
    }
}
