/*
 * Runs IrisGetdown on a thread of this JVM, with the system property direct set, against a
 * temporary instance folder, and checks its update window. One test serves a real site with
 * IrisServer, lets a user configuration step fail and answers the error dialog first with No and
 * then with Yes, which launches the application inside this JVM. The other points the instance at
 * a server that cannot be reached and checks that the install error address appears. Windows, the
 * server and the direct property are shared state that close() resets after each test.
 */
package com.caldador.iris.bootstrap;

import static com.caldador.iris.bootstrap.Harness.answer;
import static com.caldador.iris.bootstrap.Harness.text;
import static com.caldador.iris.bootstrap.Harness.waitUntil;
import static com.caldador.iris.bootstrap.Harness.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldador.iris.standin.IrisServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update window and the user configuration step, with Iris run inside this JVM (-Ddirect=true). */
public class IrisGetdownTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @After
    public void close() throws Exception {
        // Disposing every window keeps dialogs left over from one test out of the title lookups of
        // the next.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("direct");
    }

    private File instance(String getdown) throws Exception {
        File dir = tmp.newFolder("instance");
        Files.write(new File(dir, "getdown.txt").toPath(), getdown.getBytes(StandardCharsets.UTF_8));
        // A blank 16x16 PNG, so that a ui.icon entry naming icon.png finds a file to load.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "icon.png"));
        return dir;
    }

    private static IrisGetdown start(File instance, File workspace) {
        // The instance and workspace reach the launched code as -Ddevroot and -Dworkspace, and -x
        // is its only argument; the record line checked below shows it as args=[-x].
        IrisGetdown getdown = new IrisGetdown(null, instance, "", null,
                new String[] {"-Ddevroot=" + instance, "-Dworkspace=" + workspace}, new String[] {"-x"});
        getdown.start();
        return getdown;
    }

    @Test
    public void userConfigurationErrorStopsOnNoAndLaunchesOnYes() throws Exception {
        File site = tmp.newFolder("site");
        FileUtils.copyDirectory(new File("../iris-server"), site);
        Files.write(new File(site, "getdown.txt").toPath(), "ui.icon = icon.png\nui.hide_decorations = true\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        server = IrisServer.start(site, 0, null, null);
        // as a new instance has it from the server
        File instance = instance(new String(Files.readAllBytes(new File(site, "getdown.txt").toPath()),
                StandardCharsets.UTF_8));
        // exec = false exits with code 1, so the user configuration step fails and the launcher
        // asks whether to go on.
        Files.write(new File(instance, "prelaunch.txt").toPath(), "exec = false\n".getBytes(StandardCharsets.UTF_8));
        File workspace = tmp.newFolder("workspace");
        System.setProperty("direct", "true");

        start(instance, workspace);
        Frame frame = (Frame) window("Caldador Iris");
        // ui.hide_decorations makes the frame undecorated at first; once a failure is shown, it
        // gets its decorations back.
        assertTrue(frame.isUndecorated());
        assertEquals(1, frame.getIconImages().size());
        assertTrue(answer("User Configuration Error", "No").contains("Command \"false\" failed with exit code 1."));
        waitUntil(() -> text(frame).contains("User configuration step failed: Command"), "the failure");
        assertFalse(frame.isUndecorated());
        // The code was downloaded before the configuration step failed, and with No the
        // application never ran, so no record file exists.
        assertTrue(new File(instance, "code/iris-app.jar").isFile());
        assertFalse(new File(workspace, "iris-standin.log").exists());
        frame.dispose();

        // the failed update keeps its lock until its window is closed, which would end this JVM
        File again = new File(tmp.getRoot(), "again");
        FileUtils.copyDirectory(instance, again);
        instance = again;
        IrisGetdown getdown = start(instance, workspace);
        // With Yes the launch goes on despite the failed step, here inside this JVM because direct
        // is set.
        answer("User Configuration Error", "Yes");
        File record = new File(workspace, "iris-standin.log");
        waitUntil(record::exists, "Iris to run in this JVM");
        String line = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
        // The record line starts with the arguments and both properties, proving they reached the
        // launched code.
        assertTrue(line, line.startsWith("args=[-x] devroot=" + instance + " workspace=" + workspace));
        window("Caldador Iris (stand-in)");
        // it ends by exit(0), which ends this JVM unless "direct" is still set
        getdown.join(30_000);
        assertFalse(getdown.isAlive());
    }

    @Test
    public void anUnreachableServerShowsTheInstallErrorAddressInADecoratedWindow() throws Exception {
        File instance = instance("appbase = http://localhost:1/iris\nui.name = Offline Iris\n"
                + "ui.install_error = http://help.invalid/install\nui.hide_decorations = true\n");
        start(instance, tmp.newFolder("workspace"));
        // The window title comes from ui.name in getdown.txt.
        Frame frame = (Frame) window("Offline Iris");
        // The address from ui.install_error appears once contacting the appbase fails, and the
        // frame is decorated again for the error.
        waitUntil(() -> text(frame).contains("http://help.invalid/install"), "the failure");
        assertFalse(frame.isUndecorated());
    }
}
