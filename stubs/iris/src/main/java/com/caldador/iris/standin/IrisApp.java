// Stand-in for Caldador Iris, the application the launcher installs and starts.
package com.caldador.iris.standin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Like Iris, holds a shared lock on the instance's gettingdown.lock and, unless -standalone, the
 * workspace's iris.lock while it runs. Records its arguments and JVM arguments in the workspace's
 * iris-standin.log and lists them in a window; closing the window ends it. Without a display it
 * records and exits.
 */
public class IrisApp {

    /** Held while it runs: a lock whose channel is collected goes with it. */
    private static FileLock updateLock, workspaceLock;

    public static void main(String[] args) throws IOException {
        String devroot = System.getProperty("devroot");
        String workspace = System.getProperty("workspace");
        boolean standalone = Arrays.asList(args).contains("-standalone");

        // waits while the launcher still holds the update lock
        updateLock = open(new File(devroot, "gettingdown.lock")).lock(0L, Long.MAX_VALUE, true);
        if (!standalone && (workspaceLock = open(new File(workspace, "iris.lock")).tryLock()) == null) {
            System.err.println("Workspace " + workspace + " is in use.");
            System.exit(2);
        }

        String record = "args=" + Arrays.toString(args) + " devroot=" + devroot + " workspace=" + workspace
                + " logPath=" + System.getProperty("IrisConsole.logPath")
                + " jvm=" + ManagementFactory.getRuntimeMXBean().getInputArguments();
        new File(workspace).mkdirs();
        try (Writer out = new FileWriter(new File(workspace, "iris-standin.log"), true)) {
            out.write(record + System.lineSeparator());
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.exit(0);
        }
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Caldador Iris (stand-in)");
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.add(new JTextArea(record.replace(" ", "\n"), 6, 50));
            frame.pack();
            frame.setVisible(true);
        });
    }

    private static FileChannel open(File file) throws IOException {
        return FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
    }
}
