/*
 * Customises the Getdown launcher: it shows progress in a JFrame it builds and reuses, opens URLs
 * with a per-OS shell command, and runs its own launch sequence. launch() cleans out obsolete
 * resource folders, runs the pre-launch user configuration, asking the user whether to go on if it
 * reports a message, and then starts the application. The application is either invoked in this
 * JVM or spawned as a process that must survive a start-up check. The update lock given to the
 * constructor travels into the IrisApplication and is released just before the application runs.
 * Any exception in launch ends in fail(), which shows the message in a decorated window.
 */
package com.caldador.iris.bootstrap;

import com.samskivert.swing.util.SwingUtil;
import com.samskivert.util.RunAnywhere;
import com.samskivert.util.StringUtil;
import com.threerings.getdown.Log;
import com.threerings.getdown.data.Application;
import com.threerings.getdown.launcher.Getdown;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The main getdown bootstrapper class.
 */
class IrisGetdown extends Getdown {

    @Override
    protected Container createContainer() {
        // A blank or null name becomes an empty title rather than the text "null".
        String title = StringUtil.isBlank(_ifc.name) ? "" : _ifc.name;

        // use a JFrame as our window
        if (_frame == null) {
            _frame = new JFrame(title);
            // Window closes go to handleWindowClose, since the default close operation is set to
            // do nothing below.
            _frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing (WindowEvent evt) {
                    handleWindowClose();
                }
            });
            _frame.setUndecorated(_ifc.hideDecorations);
            // various other things to make sure our window looks OK
            _frame.setResizable(false);

        } else {
            _frame.setTitle(title);
            // A reused frame keeps its listener, decoration and icons. Only the title and content
            // are replaced.
            _frame.getContentPane().removeAll();
        }

        // Icons that fail to load are skipped and logged, so the frame gets whichever subset
        // loaded. With none loaded the frame's icons are left unchanged.
        if (_ifc.iconImages != null) {
            ArrayList<Image> icons = new ArrayList<Image>();
            for (String path : _ifc.iconImages) {
                Image img = loadImage(path);
                if (img == null) {
                    Log.log.warning("Error loading icon image", "path", path);
                } else {
                    icons.add(img);
                }
            }
            if (icons.isEmpty()) {
                Log.log.warning("Failed to load any icons", "iconImages", _ifc.iconImages);
            } else {
                SwingUtil.setFrameIcons(_frame, icons);
            }
        }

        // we handle window closing ourselves
        _frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        return _frame.getContentPane();
    }

    @Override
    protected void showContainer() {
        // pack sizes the frame to its content before it is centred, so centring uses the final
        // size.
        if (_frame != null) {
            _frame.pack();
            SwingUtil.centerWindow(_frame);
            _frame.setVisible(true);
        }
    }

    @Override
    protected void disposeContainer() {
    }

    @Override
    protected void showDocument(String url) {
        String[] cmdarray;
        if (RunAnywhere.isWindows()) { // windows
            String osName = System.getProperty("os.name");
            // Any "9" or "Me" in os.name selects command.com. For example "Windows 98" does, while
            // "Windows 10" does not, because it contains no "9".
            if (osName.indexOf("9") != -1 || osName.indexOf("Me") != -1) { // 95 98 Me
                cmdarray = new String[] { "command.com", "/c", "start", "\"" + url + "\"" };
            } else { // NT XP
                // The empty quoted argument fills start's window-title slot, so the quoted URL is
                // treated as the target rather than as a title.
                cmdarray = new String[] { "cmd.exe", "/c", "start", "\"\"", "\"" + url + "\"" };
            }
        } else if (RunAnywhere.isMacOS()) { // mac
            cmdarray = new String[] { "open", url };
        } else { // linux/unix
            cmdarray = new String[] { "firefox", url };
        }
        // A launch failure, for example no firefox on the PATH, is only logged. The caller is not
        // told.
        try {
            Runtime.getRuntime().exec(cmdarray);
        } catch (Exception e) {
            Log.log.warning("Failed to open browser.", "cmdarray", cmdarray, e);
        }
    }

    @Override
    protected void exit(int exitCode) {
        // System.exit is skipped in direct-invocation mode because the application then runs in
        // this same JVM.
        if (invokeDirect()) {
            disposeContainer();
        } else {
            System.exit(exitCode);
        }
    }

    @Override
    protected void fail(String message) {
        // Swing refuses setUndecorated on a displayable frame, so it is disposed first, then
        // re-shown with decorations before the failure is displayed.
        if (_frame != null && _frame.isUndecorated()) {
            // show the failure in a decorated window
            _frame.dispose();
            _frame.setUndecorated(false);
            showContainer();
        }
        super.fail(message);
    }

    /**
     * Starts the downloaded application.
     */
    @Override
    protected void launch() {
        try {
            Log.log.info("Begin remove obsolete downloads");

            setStep(Application.UpdateInterface.Step.LAUNCH);
            setStatusAsync("Removing obsolete downloads", 98, 2, false);

            // remove the obsolete resource folders
            try {
                // Cleanup errors are printed and ignored, so a failed cleanup never blocks the
                // launch.
                IrisConfigurationLauncher.cleanResourceFolders(_app.getAppdir(), Log.log::debug);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.log.info("Begin user configuration");
            setStatusAsync("Performing User Configuration", 99, 1, false);
            String preLaunchMessage = IrisConfigurationLauncher.doPreLaunch(_app.getAppdir());
            // A null result means configuration succeeded. Any other string is shown to the user,
            // and closing the dialog (CLOSED_OPTION) continues just like Yes.
            if(preLaunchMessage != null) {
                // if the user configuration fails, prompt to continue anyway
                int selection = JOptionPane.showOptionDialog(_frame,
                        new Object[] {"User configuration step failed:", preLaunchMessage, " ", "Do you want to continue anyway?"},
                        "User Configuration Error",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null, null, null);
                Log.log.warning("user configuration failed.", preLaunchMessage);
                // answering "No" aborts the launch
                if (selection == JOptionPane.NO_OPTION) {
                    String message = "User configuration step failed: " + preLaunchMessage;
                    fail(message);
                    throw new Exception(message);
                }
            }

            Log.log.info("Begin application launch");
            setStep(Application.UpdateInterface.Step.LAUNCH);
            setStatusAsync("m.launching", stepToGlobalPercent(100), -1, false);

            // when invoking directly, release the lock and run the application in this process;
            // otherwise spawn a new process.
            if (invokeDirect()) {
                // clear out our user interface
                disposeContainer();
                // release our file lock
                _app.releaseLock();
                // run the target main directly
                _app.invokeDirect(getApplet());
            } else {
                Process proc;

                // The optimum-argument process gets 1000 ms. If it exits with a non-zero code
                // within that time, a second process is started with the standard arguments.
                if (_app.hasOptimumJvmArgs()) {
                    proc = _app.createProcess(true);
                    boolean error = checkForLaunchError(proc, 1000);
                    if (error) {
                        Log.log.info("Failed to launch with optimum arguments; falling back.");
                        proc = _app.createProcess(false);
                    }
                } else {
                    proc = _app.createProcess(false);
                }

                // release our lock, then check that the new process is still alive
                long launch_check_time = 3000L;

                // With a container, the check lasts at least 3000 ms and otherwise until 5000 ms
                // after start-up. For example, 1200 ms after start-up it is max(3000, 3800) = 3800
                // ms, and 2500 ms after it is 3000 ms.
                _app.releaseLock();
                if(_container != null) {
                    launch_check_time = Math.max(launch_check_time, 5000L - (System.currentTimeMillis() - _startup));
                }
                if(checkForLaunchError(proc, launch_check_time)) {
                    throw new Exception("Process exited prematurely with exit code " + proc.exitValue());
                }
            }

            // sleep for a few seconds if things are moving quickly
            long uptime = System.currentTimeMillis() - _startup;
            // Keeps the progress window up until 5000 ms after start-up. An uptime of 1800 ms
            // sleeps 3200 ms.
            if (_container != null && uptime < 5000L) {
                try {
                    Thread.sleep(5000L - uptime);
                } catch (Exception e) {
                }
            }
            setStatusAsync(null, 100, -1, false);
            // Outside direct invocation this call ends the JVM, so the play-again timer below is
            // scheduled only when the application was invoked directly.
            exit(0);

            if (_playAgain != null && _playAgain.isEnabled()) {
                Timer timer = new Timer("playAgain", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        initPlayAgain();
                        _playAgain.setVisible(true);
                    }
                }, 3000L);

            }

        } catch (Exception e) {
            String message = "The application has failed to launch due to the following error:\n" +
                    e.getMessage() + "\n\nPlease visit\n" + _ifc.installError +
                    " for information on how to handle such problems.";
            Log.log.warning("launch() failed.", e);
            fail(message);
        }
    }

    /**
     * Sets _app to an IrisApplication that receives the update lock, so the releaseLock calls in
     * launch act on that object.
     */
    IrisGetdown(FileLock updateLock, File appDir, String appId, List<Certificate> crts, String[] jvmargs, String[] appArgs) {
        super(appDir, appId, crts, jvmargs, appArgs);

        _app = new IrisApplication(updateLock, appDir, appId, crts, jvmargs, appArgs);
    }

    /**
     * Returns true only if the process exits with a non-zero code within checkTime ms. An exit
     * code of 0, or still running when time is up, gives false. A checkTime of 0 or less returns
     * false without polling.
     */
    static boolean checkForLaunchError(final Process proc, final long checkTime) {
        System.out.println("Begin checkForLaunchError: "+checkTime);

        long endtime = System.currentTimeMillis() + checkTime;
        boolean error = false;
        while(true) {
            try {
                // The deadline is tested before polling, so a process that ends just after the
                // deadline is reported as not failed.
                if(endtime <= System.currentTimeMillis()) {
                    System.out.println("checkForLaunchError: waited long enough");
                    break;
                }
                // exitValue throws IllegalThreadStateException while the process runs. The catch
                // turns this into a busy poll that yields the thread between attempts.
                error = (proc.exitValue() != 0);
                break;
            } catch(IllegalThreadStateException e) {
                // Still running!
                Thread.yield();
            }
        }
        System.out.println("checkForLaunchError: returning "+error);
        return error;
    }

    protected JFrame _frame;
}
