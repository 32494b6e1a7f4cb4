// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.launcher;

import com.threerings.getdown.Log;
import com.threerings.getdown.data.Application;
import com.threerings.getdown.data.Application.UpdateInterface.Step;
import com.threerings.getdown.data.Resource;
import com.threerings.getdown.util.ProgressObserver;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Updates an application from its appbase, verifies it and launches it, showing the progress
 * in an update window that the subclass provides.
 */
public abstract class Getdown extends Thread {

    public Getdown(File appDir, String appId, List<Certificate> signers, String[] jvmargs, String[] appArgs) {
        super("Getdown");
        _app = new Application(appDir, appId, signers, jvmargs, appArgs);
        _startup = System.currentTimeMillis();
    }

    @Override
    public void run() {
        try {
            _ifc = _app.init(true);
            // This stub's run never downloads a JVM or applies patches, steps that Getdown itself
            // can take during an update.
            setStep(Step.UPDATE_METADATA);
            setStatusAsync("Checking for updates", 0, -1, true);
            SwingUtilities.invokeAndWait(() -> { }); // the window exists before anything can fail
            if (!_app.lockForUpdates()) {
                throw new IOException("Another process is updating " + _app.getAppdir());
            }
            _app.updateMetadata();
            _ifc = _app.init(true);

            setStep(Step.VERIFY_RESOURCES);
            setStatusAsync("Verifying resources", stepToGlobalPercent(0), -1, true);
            List<Resource> failures = _app.verifyResources(_stepObserver, null, null);
            if (failures != null) {
                setStep(Step.DOWNLOAD);
                for (int i = 0; i < failures.size(); i++) {
                    setStatusAsync("Downloading " + failures.get(i), stepToGlobalPercent(i * 100 / failures.size()),
                            -1, true);
                    _app.download(failures.get(i));
                }
                setStep(Step.VERIFY_RESOURCES);
                failures = _app.verifyResources(_stepObserver, null, null);
                if (failures != null) {
                    throw new IOException("Downloaded files do not verify: " + failures);
                }
            }
            launch();
        } catch (Exception e) {
            Log.log.warning("Update failed", e);
            fail("Update failed: " + e.getMessage()
                    + (_ifc.installError == null ? "" : "\n\nPlease visit\n" + _ifc.installError + " for help."));
        }
    }

    protected abstract Container createContainer();

    protected abstract void showContainer();

    protected abstract void disposeContainer();

    protected abstract void showDocument(String url);

    protected abstract void exit(int exitCode);

    protected abstract void launch();

    /** Shows the message (null keeps the last one) and the progress, creating the window if asked. */
    protected void setStatusAsync(final String message, final int percent, final long remaining,
                                  final boolean createUI) {
        SwingUtilities.invokeLater(() -> {
            if (_container == null && createUI) {
                _container = createContainer();
                _container.setLayout(new BorderLayout(5, 5));
                _status.setEditable(false);
                _status.setOpaque(false);
                _status.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
                _container.add(_status, BorderLayout.NORTH);
                _progress.setStringPainted(true);
                _container.add(_progress, BorderLayout.CENTER);
                if (_ifc.patchNotesUrl != null) {
                    JButton notes = new JButton("Patch notes");
                    notes.addActionListener(e -> showDocument(_ifc.patchNotesUrl));
                    JPanel buttons = new JPanel();
                    buttons.add(notes);
                    _container.add(buttons, BorderLayout.SOUTH);
                }
                showContainer();
            }
            if (message != null) {
                _status.setText(message.startsWith("m.") ? MESSAGES.getProperty(message, message) : message);
            }
            if (percent >= 0) {
                _progress.setValue(percent);
            }
        });
    }

    protected void setStep(Step step) {
        _step = step;
    }

    /** The overall percentage of a percentage of the current step. */
    protected int stepToGlobalPercent(int percent) {
        return _step.start + (_step.end - _step.start) * percent / 100;
    }

    /** Shows the message in the update window, which stays open. */
    protected void fail(String message) {
        setStatusAsync(message, -1, -1, true);
        SwingUtilities.invokeLater(() -> {
            Window window = SwingUtilities.getWindowAncestor(_status);
            if (window != null) {
                window.pack();
            }
        });
    }

    protected void handleWindowClose() {
        exit(0);
    }

    /** Readies the play-again button, where there is one. */
    protected void initPlayAgain() {
        if (_playAgain != null) {
            _playAgain.setEnabled(true);
        }
    }

    /** An image file in the app dir, null when it cannot be read. */
    protected Image loadImage(String path) {
        try {
            return ImageIO.read(new File(_app.getAppdir(), path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the application runs in this JVM (system property "direct"). */
    protected boolean invokeDirect() {
        return Boolean.getBoolean("direct");
    }

    protected JApplet getApplet() {
        return null;
    }

    protected Application _app;
    protected Application.UpdateInterface _ifc = new Application.UpdateInterface();
    protected volatile Container _container;
    protected long _startup;
    protected JButton _playAgain;

    private volatile Step _step = Step.UPDATE_METADATA;
    private final JTextArea _status = new JTextArea();
    private final JProgressBar _progress = new JProgressBar();
    private final ProgressObserver _stepObserver = percent -> setStatusAsync(null, stepToGlobalPercent(percent), -1, true);

    private static final Properties MESSAGES = new Properties();
    static {
        try (InputStream in = Getdown.class.getResourceAsStream("/com/threerings/getdown/messages.properties")) {
            MESSAGES.load(in);
        } catch (IOException | NullPointerException e) {
            Log.log.warning("No messages", e);
        }
    }
}
