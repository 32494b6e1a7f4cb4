/*
 * Desktop launcher window that lets a user register server-backed installations called instances,
 * create and delete workspaces for each one, and start the program either with a workspace or in
 * console-only mode. A new instance is made by reading the server's getdown.txt for its appbase
 * and downloading every file listed in bootstrap.txt into a directory under the current working
 * directory. Each launch takes a lock file per instance: an exclusive lock hands control to a
 * Getdown update run, while a shared lock verifies the installed resources and starts the program
 * directly; a second lock file guards each workspace. main can also read a small key = value
 * launch file naming instance, workspace and console mode, launching at once and falling back to
 * the window with an error dialog when that fails. refreshWorkspaceList and doUpdateButtons keep
 * the combo boxes, buttons and tooltips in step with the directory tree after every change.
 */
package com.caldador.iris.bootstrap;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.threerings.getdown.data.Application;
import com.threerings.getdown.data.Resource;
import com.threerings.getdown.launcher.Getdown;
import com.threerings.getdown.launcher.GetdownApp;
import com.threerings.getdown.util.ConfigUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Holds the Swing components and the two root paths; one object per launcher frame, built on the
 * event-dispatch thread by launchUI.
 */
public class IrisConfigurationLauncher{
    /**
     * Per-instance subdirectory under the workspace root that holds one directory per workspace,
     * e.g. <workspaceRoot>/prod/workspaces/main.
     */
    static final String WORKSPACES_DIR = "workspaces";
    private static final String PRELAUNCH_DIR = "prelaunch";
    /**
     * Template text pre-filled in the Server URL field of the new-instance dialog; that field's
     * ancestor listener selects all of it, so the first keystroke replaces it.
     */
    private static final String DEFAULT_SERVER_URL = "http://<server>[:<port>]/iris";

    private static final String APPLICATION_VERSION = "5.14";
    private static final String APPLICATION_TITLE = "Caldador Launcher (v" + APPLICATION_VERSION+")";
    private static final String DEFAULT_WORKSPACE_NAME = "Default";

    /**
     * Getdown configuration file inside each instance directory; its presence is what makes a
     * directory count as an instance in updateInstances, and its appbase, code and clean_target
     * entries are read by updateRootUrl, updateInstances and cleanResourceFolders.
     */
    public static final String GETDOWN_CONFIG_FILE = "getdown.txt";
    public static final String GETDOWN_DIGEST_FILE = "digest2.txt";
    public static final String GETDOWN_PROP_APPBASE = "appbase";
    /**
     * Keys of getdown.txt read by cleanResourceFolders: code entries name the files to keep,
     * clean_target entries name the files or folders to prune.
     */
    private static final String GETDOWN_PROP_CODE = "code";
    private static final String GETDOWN_PROP_CLEAN = "clean_target";

    /**
     * Optional file in the instance directory listing pre-launch steps for doPreLaunch; each key
     * must be one of the PRELAUNCH_WORDS names.
     */
    private static final String PRELAUNCH_FILE = "prelaunch.txt";
    /**
     * Name of the optional JVM-argument file that loadJvmArgumentOverrides looks for in three
     * places.
     */
    private static final String JVM_ARGS_FILE = "jvmargs.txt";
    /**
     * Properties file read from the current directory at startup by main; its entries become
     * system properties only where none is set yet.
     */
    private static final String CALDADOR_PROP_FILE = "caldador.properties";

    /**
     * Per-instance lock file; whether its lock is obtained shared or exclusive decides between
     * running an update and launching directly, see doLaunch.
     */
    public static final String UPDATE_LOCK_FILENAME = "gettingdown.lock";
    /**
     * Per-workspace lock file; holding its lock shows that no other process is using the
     * workspace.
     */
    public static final String WORKSPACE_LOCK_FILENAME = "iris.lock";

    private static final String consoleWorkspaceName = "console";
    /**
     * Reserved workspace names: console is the workspace used for console-only launches, and cache
     * is reserved too. makeWorkspaceDir rejects both ignoring case, while refreshWorkspaceList
     * hides only exact-case matches.
     */
    private static String [] illegalWorkspaceNames = new String[]{"cache", consoleWorkspaceName};

    private JFrame parentFrame;
    private JPanel launcherPanel;
    private JButton goLaunchButton;
    private JComboBox<InstanceEntry> instanceComboBox;
    private JComboBox<WorkspaceEntry> workspaceComboBox;
    private JButton createNewWorkspaceButton;
    private JButton newInstanceButton;
    private JButton deleteSelectedInstanceButton;
    private JButton deleteSelectedWorkspaceButton;
    private JLabel workspaceLabel;
    private JLabel rootLabel;
    private JButton cancelButton;
    private JRadioButton irisRadioButton;
    private JRadioButton irisConsoleRadioButton;
    private JButton saveButton;
    private JLabel workspaceRootLabel;

    /**
     * Absolute current working directory, set in setRoots; instance directories with their
     * getdown.txt sit directly under it.
     */
    private String rootDirectory;
    /**
     * Top of the workspace hierarchy; equals the working directory unless a root was supplied
     * through the IrisConfigurationLauncher.workspaceRoot system property.
     */
    private final String workspaceRoot;

    /**
     * Builds the fixed component tree on a 9-row, 6-column GridLayoutManager: column 0 holds the
     * splash image across rows 0 to 6, column 1 the labels, columns 2 to 4 the combo boxes and
     * mode radio buttons, and column 5 the New/Delete button pairs plus the two path labels in
     * rows 7 and 8. Must run before addListeners and setRoots, which use these fields. Launch,
     * Save, the delete buttons and the new-workspace button start disabled until doUpdateButtons
     * enables them.
     */
    private void setupUI() {
        launcherPanel = new JPanel();
        launcherPanel.setLayout(new GridLayoutManager(9, 6, new Insets(0, 0, 0, 0), -1, -1));
        // Gives an empty 20-pixel margin on every side; the titled border has a null title, so
        // only the spacing shows.
        launcherPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20), null));
        final JLabel instanceLabel = new JLabel();
        instanceLabel.setText("Instance:");
        launcherPanel.add(instanceLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        instanceComboBox = new JComboBox<>();
        instanceComboBox.setEnabled(true);
        final DefaultComboBoxModel<InstanceEntry> instanceComboBoxModel = new DefaultComboBoxModel<>();
        instanceComboBox.setModel(instanceComboBoxModel);
        launcherPanel.add(instanceComboBox, new GridConstraints(1, 2, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(350, -1), null, 0, false));
        final Spacer belowLaunchButtonsSpacer = new Spacer();
        launcherPanel.add(belowLaunchButtonsSpacer, new GridConstraints(6, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JLabel splashLabel = new JLabel();
        splashLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        splashLabel.setHorizontalAlignment(SwingConstants.LEFT);
        splashLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        // The splash image must be present on the classpath at this resource path.
        splashLabel.setIcon(new ImageIcon(getClass().getResource("/images/IrisSplashTall.jpg")));
        splashLabel.setIconTextGap(4);
        splashLabel.setText("");
        splashLabel.setVerticalAlignment(SwingConstants.TOP);
        splashLabel.setVerticalTextPosition(SwingConstants.TOP);
        launcherPanel.add(splashLabel, new GridConstraints(0, 0, 7, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rootLabel = new JLabel();
        rootLabel.setEnabled(false);
        rootLabel.setText("Label");
        launcherPanel.add(rootLabel, new GridConstraints(8, 5, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workspaceComboBox = new JComboBox<>();
        workspaceComboBox.setEnabled(true);
        final DefaultComboBoxModel<WorkspaceEntry> workspaceComboBoxModel = new DefaultComboBoxModel<>();
        workspaceComboBox.setModel(workspaceComboBoxModel);
        launcherPanel.add(workspaceComboBox, new GridConstraints(3, 2, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer launchButtonRowSpacer = new Spacer();
        launcherPanel.add(launchButtonRowSpacer, new GridConstraints(5, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JLabel modeLabel = new JLabel();
        modeLabel.setText("Mode:");
        launcherPanel.add(modeLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        workspaceLabel = new JLabel();
        workspaceLabel.setText("Workspace:");
        launcherPanel.add(workspaceLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        final JPanel modePanel = new JPanel();
        modePanel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 0, 10, 0), -1, 0));
        launcherPanel.add(modePanel, new GridConstraints(2, 2, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        irisRadioButton = new JRadioButton();
        // The first radio button (workspace mode) starts selected; the ButtonGroup built at the
        // end makes the two radio buttons mutually exclusive.
        irisRadioButton.setSelected(true);
        irisRadioButton.setText("Iris");
        modePanel.add(irisRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer modeSpacer = new Spacer();
        modePanel.add(modeSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        irisConsoleRadioButton = new JRadioButton();
        irisConsoleRadioButton.setText("Iris - Console Only");
        modePanel.add(irisConsoleRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer aboveLaunchButtonsSpacer = new Spacer();
        launcherPanel.add(aboveLaunchButtonsSpacer, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(-1, 20), null, 0, false));
        final Spacer topSpacer = new Spacer();
        launcherPanel.add(topSpacer, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(-1, 20), null, 0, false));
        final JPanel launchButtonPanel = new JPanel();
        // The two trailing arguments give all cells of this row the same width, so Launch, Save
        // and Cancel render equally wide; Save goes into cell 1, between Launch and Cancel,
        // although it is created after Cancel.
        launchButtonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, true, false));
        launcherPanel.add(launchButtonPanel, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        goLaunchButton = new JButton();
        // Stays disabled until doUpdateButtons finds something launchable; tryLaunch checks this
        // flag too, so the keyboard Enter bindings obey it.
        goLaunchButton.setEnabled(false);
        goLaunchButton.setText("Launch");
        goLaunchButton.setToolTipText("Launch Caldador Iris with the selected instance and workspace");
        launchButtonPanel.add(goLaunchButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        launchButtonPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        saveButton = new JButton();
        saveButton.setEnabled(false);
        saveButton.setText("Save");
        saveButton.setToolTipText("Save current selections in an Iris file");
        launchButtonPanel.add(saveButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel workspaceButtonPanel = new JPanel();
        workspaceButtonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        launcherPanel.add(workspaceButtonPanel, new GridConstraints(3, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        createNewWorkspaceButton = new JButton();
        createNewWorkspaceButton.setEnabled(false);
        createNewWorkspaceButton.setText("New...");
        createNewWorkspaceButton.setToolTipText("Create a new workspace for the selected instance");
        workspaceButtonPanel.add(createNewWorkspaceButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deleteSelectedWorkspaceButton = new JButton();
        deleteSelectedWorkspaceButton.setEnabled(false);
        deleteSelectedWorkspaceButton.setText("Delete...");
        deleteSelectedWorkspaceButton.setToolTipText("Delete the selected workspace from the selected instance");
        workspaceButtonPanel.add(deleteSelectedWorkspaceButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel instanceButtonPanel = new JPanel();
        instanceButtonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        launcherPanel.add(instanceButtonPanel, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        newInstanceButton = new JButton();
        newInstanceButton.setText("New...");
        newInstanceButton.setToolTipText("Create a new instance");
        instanceButtonPanel.add(newInstanceButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deleteSelectedInstanceButton = new JButton();
        deleteSelectedInstanceButton.setEnabled(false);
        deleteSelectedInstanceButton.setText("Delete...");
        deleteSelectedInstanceButton.setToolTipText("Delete the selected instance and all of its workspaces");
        instanceButtonPanel.add(deleteSelectedInstanceButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workspaceRootLabel = new JLabel();
        workspaceRootLabel.setEnabled(false);
        workspaceRootLabel.setText("Label");
        launcherPanel.add(workspaceRootLabel, new GridConstraints(7, 5, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(irisRadioButton);
        buttonGroup.add(irisConsoleRadioButton);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return launcherPanel;
    }

    /**
     * Keys accepted in prelaunch.txt. doPreLaunch maps each key with valueOf, which is
     * case-sensitive, so only these exact lowercase words are valid and any other key ends the
     * pre-launch with an error message.
     */
    enum PRELAUNCH_WORDS {
        exec,
        java,
        separator
    }

    /**
     * Combo-box item for one instance; the combo shows toString, e.g. nickname prod shows as "prod
     * (<appbase>)", and when getdown.txt cannot be read updateInstances passes "server unknown" as
     * the URL.
     */
    private static class InstanceEntry{
        private final String nickname;
        private final String url;
        private final String displayName;
        InstanceEntry(String name, String url) {
            this.nickname = name;
            this.url = url;
            this.displayName = nickname + " (" + url + ")";
        }
        String getNickname() {
            return nickname;
        }
        String getUrl() {
            return url;
        }
        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Combo-box item for one workspace directory; selection and lookup use only workspaceName,
     * while the instance prefix only shapes the shown text, e.g. "prod/main".
     */
    private static class WorkspaceEntry{
        private final String workspaceName;
        private final String instance;
        private final String displayName;
        WorkspaceEntry(String instance, String workspace) {
            this.workspaceName = workspace;
            this.instance = instance;
            this.displayName = instance + "/" + workspace;
        }
        String getWorkspaceName() {
            return workspaceName;
        }
        String getInstance() {
            return instance;
        }
        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Copies rootUrl/filename to rootDirectory/filename, e.g. getdown.txt is fetched from
     * <base>/getdown.txt into the instance directory. Commons IO creates missing parent
     * directories and overwrites an existing file; network and write failures propagate as
     * IOException.
     */
    private static void fetchFile(final String rootUrl, final String rootDirectory, final String filename) throws IOException {
        //noinspection StringConcatenationMissingWhitespace
        String toFile = rootDirectory + File.separator + filename;
        //noinspection StringConcatenationMissingWhitespace
        String fromURL = rootUrl + "/" + filename;
        System.out.println("Fetching " + fromURL + " to " + toFile);
        FileUtils.copyURLToFile(new URL(fromURL), new File(toFile));
    }

    /**
     * Populates a new instance directory: the server's getdown.txt may redirect to another base
     * through its appbase, and bootstrap.txt under that base lists, one per line, the files to
     * download into baseDir/instance. The first failed download stops the rest with an
     * IOException.
     */
    private static void fetchData(final String rootUrl, final String baseDir, final String instance) throws IOException {
        // Resolving the appbase first means bootstrap.txt and every listed file come from the base
        // the server names, which need not be the URL the user typed.
        String newRootUrl = updateRootUrl(rootUrl);

        String bootstrapUrl = newRootUrl + "/bootstrap.txt";
        URL website = new URL(bootstrapUrl);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()))) {
            String line;

            String targetDir = baseDir + File.separator + instance;

            // Each line is used verbatim as a relative path under both the URL base and the target
            // directory.
            while ((line = in.readLine()) != null) {
                fetchFile(newRootUrl, targetDir, line);
            }
        }
    }

    /**
     * Do the preLaunch steps from the prelaunch.txt file.
     * @param instanceDir  The target of the command; the instance directory in our case.
     * @return null if successful, an error message is there is trouble.
     */
    static String doPreLaunch(File instanceDir) {
        // Runs the key = value pairs of prelaunch.txt in file order and stops at the first failing
        // step, returning its message; a missing file, or a file whose steps all succeed, yields
        // null.
        final File preLaunchFile = new File(instanceDir, PRELAUNCH_FILE);

        if(!preLaunchFile.isFile()) {
            // file does not exist.
            // Just proceed with Getdown
            return null;
        }

        try {
            ClassLoader preLaunchClassLoader = null;

            // The value carries over to later pairs, so a separator pair only affects the exec and
            // java pairs that follow it.
            String separator = " ";      // The default word separator, to be changed if we get a separator command.
            List<String[]> namepairs = ConfigUtil.parsePairs(new FileReader(preLaunchFile), true, false);

            for (String[] pair: namepairs) {
                String field = pair[0];
                String value = pair[1];

                // Get the command, if there is one.
                PRELAUNCH_WORDS command ;
                try {
                    // Keys are matched case-sensitively, so for example Exec is rejected as
                    // unknown.
                    command = PRELAUNCH_WORDS.valueOf(field);
                } catch (IllegalArgumentException e) {
                    return "Unknown User Configuration property: " + field;
                }

                switch (command) {
                    case separator:
                        // An empty value restores the single-space default. String.split treats
                        // the separator as a regular expression; e.g. after "separator = ," the
                        // value "tool,-v,out" runs tool with the arguments -v and out.
                        separator = value.isEmpty() ? " " : value;
                        break;

                    case exec:
                        System.out.println("User configuration: will execute " + value);
                        String [] args = value.split(separator);
                        // stderr is merged into stdout and the working directory is the instance
                        // directory, so relative paths in the command resolve there.
                        ProcessBuilder builder =
                                new ProcessBuilder(args)
                                        .redirectErrorStream(true)
                                        .directory(instanceDir);

                        try {
                            final Process proc = builder.start();

                            // Copies the merged output into the launcher log on a separate thread,
                            // so the child cannot stall on a full pipe while waitFor below is
                            // blocking.
                            new Thread(() -> {
                                try {
                                    IOUtils.copy(proc.getInputStream(), System.out);
                                } catch (IOException readError) {
                                    System.out.println("Caught an exception reading user configuration program " +
                                            "output: "+readError);
                                    readError.printStackTrace();
                                }
                            }).start();

                            // Blocks until the command exits; any non-zero exit code fails the
                            // whole pre-launch and no later step runs.
                            int rc = proc.waitFor();
                            if(rc != 0) {
                                return "Command \"" + value + "\" failed with exit code " + rc + ".";
                            }

                        } catch (IOException e) {
                            return "Command \"" + value + "\" failed: " + e;
                        } catch (InterruptedException e) {
                            return "Command \"" + value + "\" was interrupted.";
                        }
                        break;

                    case java:
                        // Format is class [method [args...]]: "com.x.Setup init a b" calls static
                        // com.x.Setup.init(String[]) with {"a","b"}, while "com.x.Setup" alone
                        // calls main and "com.x.Setup init" calls init, both with a null array.
                        String [] jargs = value.split(separator);
                        String className = jargs[0];
                        String methodName = jargs.length >= 2 ? jargs[1] : "main";
                        String [] justArgs = jargs.length >= 3 ? Arrays.copyOfRange(jargs, 2, jargs.length) : null;

                        System.out.println("User Configuration: will invoke java class " + className +
                                ", method " + methodName + (justArgs != null && justArgs.length > 0 ?
                                ", and arguments \"" + Arrays.toString(justArgs) + "\"" : ""));
                        try {
                            // The class loader is built on the first java pair and reused for
                            // later ones, so all java steps share the same loaded classes and
                            // static state.
                            if(preLaunchClassLoader == null) {
                                List<URL> urls = new ArrayList<>();
                                File preLaunchDir = new File(instanceDir, PRELAUNCH_DIR);
                                if(preLaunchDir.exists() && preLaunchDir.isDirectory()) {
                                    // Collects every *.jar at any depth under
                                    // instanceDir/prelaunch; listFilesAndDirs also returns the
                                    // directories themselves, and those are added to the class
                                    // path as well.
                                    for (File f : FileUtils.listFilesAndDirs(preLaunchDir, new WildcardFileFilter("*.jar"), TrueFileFilter.TRUE)) {
                                        urls.add(f.toURI().toURL());
                                    }
                                }
                                // Parented to the launcher's own class loader, so pre-launch
                                // classes can see the launcher's classes and libraries.
                                preLaunchClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), IrisConfigurationLauncher.class.getClassLoader());
                            }

                            // The true flag initialises the class, running its static initialisers
                            // before the method lookup.
                            final Class<?> classToLoad = Class.forName(className, true, preLaunchClassLoader);

                            if(classToLoad == null) {
                                return "Could not load class "+className;
                            }
                            // getMethod finds only public methods, and invoke with a null target
                            // below requires the method to be static.
                            final Method method = classToLoad.getMethod(methodName, String[].class);
                            if(method == null) {
                                return "Could not load method "+methodName+"(String[]) in class "+className;
                            }
                            // Wrapping justArgs in an Object[] passes it as the single String[]
                            // parameter instead of spreading it as varargs.
                            final Object rc = method.invoke(null, new Object[] {justArgs});
                            System.out.println(className+"."+methodName+" returned "+rc);
                            // Only a non-zero Integer counts as failure; a void method (null) or
                            // any other return type counts as success. Exceptions thrown by the
                            // invoked method arrive wrapped in InvocationTargetException.
                            if(rc != null && (rc instanceof Integer) && (((Integer)rc) != 0)) {
                                return "Java command \"" + className+"."+methodName + "\" failed with return value "+rc;
                            }
                        } catch (NoSuchMethodException e) {
                            return "Could not load method "+methodName+" (String[]) in class "+className+": "+e;
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            return "Could not invoke method "+methodName+" (String[]) in class "+className+": "+e;
                        } catch (ClassNotFoundException e) {
                            return "Could not load class "+className+": "+e;
                        }


                        break;


                    default:
                        return "Unknown User Configuration property: " + field;

                }
            }

            // If we get here we have succeeded.
            return null;

        } catch (IOException e) {
            // Covers failure to open or parse prelaunch.txt; IOException from exec commands is
            // handled inside the loop.
            return "Failed to read or parse User Configuration file: " + e;
        }
    }

    /**
     * Remove extra files from various program folders.
     *
     * @param targetDir the instance getdown.txt directory
     * @param report A consumer used for reporting results.
     */
    static void cleanResourceFolders(File targetDir, Consumer<String> report) throws IOException {

        // Examine configuration file to determine which directories should be cleaned up
        File configFile = new File(targetDir, GETDOWN_CONFIG_FILE);
        // Deletes every file beneath the clean_target entries of getdown.txt unless it is listed
        // as a code resource, then removes directories left empty. With no clean_target entry
        // nothing is touched.
        Map<String, Object> cdata = ConfigUtil.parseConfig(configFile, true);
        String[] cleanTargets = ConfigUtil.getMultiValue(cdata, GETDOWN_PROP_CLEAN);
        if (cleanTargets == null) {
            return;
        }

        // Get a list of (valid) actual filenames
        List<File> existingFiles = new ArrayList<>();
        for (String cleanTarget : cleanTargets) {
            // Canonical paths let spellings such as lib/../lib compare equal with the code
            // entries, which are canonicalised the same way below; targets that do not exist are
            // skipped.
            File f = new File(targetDir, cleanTarget).getCanonicalFile();
            if (f.exists()) {
                if (f.isDirectory()) {
                    // Expands a directory to every file and subdirectory beneath it, including the
                    // directory itself.
                    existingFiles.addAll(FileUtils.listFilesAndDirs(f, TrueFileFilter.TRUE, DirectoryFileFilter.DIRECTORY));
                } else {
                    existingFiles.add(f);
                }
            }
        }

        // Get a list of valid filenames based on configuration data
        String[] codes = ConfigUtil.getMultiValue(cdata, GETDOWN_PROP_CODE);
        Set<File> codesSet = new HashSet<>();
        for (String c : codes) {
            try {
                codesSet.add(new File(targetDir, c).getCanonicalFile());
                // Each code entry also protects the same name with v appended, e.g. lib/app.jar
                // keeps lib/app.jarv too.
                codesSet.add(new File(targetDir, c+"v").getCanonicalFile());
            } catch (IOException e) {
                // Reported and skipped; the other entries still build the keep-set.
                report.accept("Failed to get canonical name for file \"" + c + "\". Exception: " + e);
            }
        }

        // Compare actual files to expected, and clean up anything that doesn't match
        List<File> directories = new ArrayList<>();
        for (File f : existingFiles) {
            // Everything that is not a regular file is collected and handled after the file pass,
            // so directory removal is tried only once their obsolete files are gone.
            if (f.isFile()) {
                if (!codesSet.contains(f)) {
                    if (f.delete()) {
                        report.accept("Deleted obsolete file: " + f);
                    } else {
                        report.accept("Failed to delete obsolete file: " + f);
                    }
                }
            } else {
                directories.add(f);
            }
        }
        // Remove any directories that have now become empty
        directories.stream().filter(File::delete).forEach(it -> report.accept("Deleted empty directory: " + it));
    }

    /**
     * Read the server's getdown.txt and use its appbase as the update root, if it has one.
     * @param rooturl The URL of the server from which the data is fetched.
     */
    private static String updateRootUrl(final String rooturl) throws IOException {
        //noinspection StringConcatenationMissingWhitespace
        String getdownUrl = rooturl + "/" + GETDOWN_CONFIG_FILE;

        // Scans the server's getdown.txt for the first appbase line and returns its value with
        // trailing slashes stripped, e.g. "appbase = <base>//" gives <base>; without such a line
        // the given URL is returned with its trailing slashes stripped.
        URL website = new URL(getdownUrl);
        // Goes through the default Authenticator, which launchUI sets to a dialog prompt, so a
        // server asking for credentials prompts the user.
        URLConnection uc = website.openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()))) {
            // appbase must open the line, apart from leading whitespace, so lines commented out
            // with # do not match.
            Pattern p = Pattern.compile("^\\s*appbase\\s*=\\s*(.*)\\s*$");

            String line;
            while ((line = in.readLine()) != null)
            {
                Matcher m = p.matcher(line);
                if(m.matches()) {
                    return m.group(1).replaceAll("/*$", "");
                }
            }
        }

        return rooturl.replaceAll("/*$", "");
    }


    /**
     * Absolute form of the empty path, that is the current working directory; instance directories
     * and launcher logs are therefore relative to where the launcher is started.
     */
    private static String getIrisDataRoot() {
        Path currentRelativePath = Paths.get("");
        return currentRelativePath.toAbsolutePath().toString();
    }

    /**
     * Get the workspace root.  This will only change if the user has specified a workspace root on the command line.
     * @return the path to the top of the workspace hierarchy.
     */
    private String getWorkspaceRoot() {
        return workspaceRoot;
    }

    /**
     * Maps an instance and workspace to <workspaceRoot>/<instance>/workspaces/<workspace>; a null
     * or empty workspace maps to console, e.g. ("prod", "") gives
     * <workspaceRoot>/prod/workspaces/console. Only builds the path; nothing is created.
     */
    private File getWorkspaceDir(String instance, String workspace) {
        if (workspace == null || workspace.isEmpty()) {
            workspace = consoleWorkspaceName;
        }
        return Paths.get(getWorkspaceRoot(), instance, WORKSPACES_DIR, workspace).toFile();
    }

    /**
     * Must run after workspaceRoot is set: rootDirectory is needed by updateInstances, and
     * refreshWorkspaceList then fills the workspace list and sets the buttons for the selected
     * instance.
     */
    private void setRoots() {
        rootDirectory = getIrisDataRoot();
        rootLabel.setText("Program: " + rootDirectory);
        workspaceRootLabel.setText("Workspaces: " + workspaceRoot);
        updateInstances();
        refreshWorkspaceList();
    }

    /**
     * Records whether a combo box's drop-down list is showing, so that Enter used to pick an entry
     * does not also launch.
     */
    private static class PopupTracker implements PopupMenuListener
    {
        private boolean isOpen = false;

        @SuppressWarnings("WeakerAccess")
        boolean isOpen() {
            return isOpen;
        }

        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            isOpen = true;
        }

        @Override
        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            isOpen = false;
        }

        @Override
        public void popupMenuCanceled(final PopupMenuEvent e) {

        }
    }

    /**
     * Inner key adapter reading a shared PopupTracker; addListeners subclasses it anonymously to
     * add the Enter handling.
     */
    private class PopupTrackingKeyListener extends KeyAdapter
    {
        private PopupTracker popupState;

        @SuppressWarnings("WeakerAccess")
        boolean isOpen() {
            return popupState.isOpen();
        }

        @SuppressWarnings("WeakerAccess")
        PopupTrackingKeyListener(PopupTracker state) {
            popupState = state;
        }
    }

    /**
     * Installed as the JVM-wide default Authenticator by launchUI; whenever a URL connection meets
     * a credentials challenge it shows a modal OK/Cancel dialog with user-name and password
     * fields, and returns null on Cancel so no credentials are supplied.
     */
    private static class DialogAuthenticator extends Authenticator {
        private final Component parent;

        @SuppressWarnings("ClassCanBeStatic")
        private final class MyAncestorListener implements AncestorListener {

            @Override
            public void ancestorAdded(final AncestorEvent event) {
                event.getComponent().requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(final AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(final AncestorEvent event) {

            }
        }

        private final JPanel authPanel;
        /**
         * The same panel and fields are reused for every prompt, so the last user name typed is
         * pre-filled at the next challenge.
         */
        final JTextField userText = new JTextField(40);

        final JPasswordField passwordText = new JPasswordField(40);
        final JLabel captionLabel = new JLabel();

        DialogAuthenticator(Component parent){
            this.parent = parent;

            // Three stacked rows: caption, user-name row, password row.
            authPanel = new JPanel(new GridLayout(3,1));
            authPanel.add(captionLabel);
            JPanel namePanel = new JPanel();
            namePanel.add(new JLabel("User Name: "));
            namePanel.add(userText);
            userText.addAncestorListener(new MyAncestorListener());
            authPanel.add(namePanel);
            JPanel passwordPanel = new JPanel();
            passwordPanel.add(new JLabel("Password: "));
            passwordPanel.add(passwordText);
            authPanel.add(passwordPanel);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // The caption names the host and the server's prompt and is rebuilt on each call,
            // because one authenticator serves every request.
            String caption = getRequestingHost()
                    + " is requesting your user name and password. The site says: \"" +
                    getRequestingPrompt() + "\"";
            captionLabel.setText(caption);

            int response = JOptionPane.showConfirmDialog(parent,
                    authPanel,
                    "Authentication Required",
                    JOptionPane.OK_CANCEL_OPTION);
            PasswordAuthentication rc;
            if( response == JOptionPane.OK_OPTION) {
                rc = new PasswordAuthentication(userText.getText(), passwordText.getText().toCharArray());
            } else {
                rc = null;
            }
            // Clears the password after each prompt, on OK or Cancel alike, so it is never
            // pre-filled; the user name is kept.
            passwordText.setText(null);
            return rc;
        }
    }

    /**
     * Wires every control: changing the instance refreshes the workspace list, changing the
     * workspace or mode recomputes the buttons, and Enter or Launch go through tryLaunch, which
     * obeys the Launch button's enabled state.
     */
    private void addListeners() {
        // Item listeners fire for the deselected and for the newly selected item, so one change
        // can refresh twice; the refresh rebuilds from disk each time, so the result is the same.
        instanceComboBox.addItemListener(e -> refreshWorkspaceList());

        final PopupTracker instanceTracker = new PopupTracker();
        instanceComboBox.addKeyListener(new PopupTrackingKeyListener(instanceTracker){
            @Override
            public void keyPressed(final KeyEvent e) {
                super.keyTyped(e);
                if(e.getKeyCode() != KeyEvent.VK_ENTER) return;
                // This listener launches on Enter only while the drop-down list is closed.
                if(!isOpen()) {
                    tryLaunch();
                }
            }
        });
        instanceComboBox.addPopupMenuListener(instanceTracker);

        workspaceComboBox.addActionListener(e -> doUpdateButtons());

        PopupTracker workspaceTracker = new PopupTracker();
        workspaceComboBox.addKeyListener(new PopupTrackingKeyListener(workspaceTracker) {
            @Override
            public void keyPressed(final KeyEvent e) {
                super.keyTyped(e);
                if(e.getKeyCode() != KeyEvent.VK_ENTER) return;
                if(!isOpen()) {   // Enter only launches while the popup is closed
                    tryLaunch();
                }
            }
        });
        workspaceComboBox.addPopupMenuListener(workspaceTracker);

        // Prompts for a name, pre-filled with Default and then with the last rejected entry, and
        // repeats until makeWorkspaceDir succeeds; Cancel (null) or an empty name ends the loop
        // without creating anything.
        createNewWorkspaceButton.addActionListener(e -> {
            Window win = SwingUtilities.getWindowAncestor(launcherPanel);
            JLabel message = new JLabel("Please enter a workspace name: ");
            String workspaceToolTip = "You may have multiple workspaces. Enter a new name.";
            message.setToolTipText(workspaceToolTip);
            String resultName = DEFAULT_WORKSPACE_NAME;
            do{
                resultName = JOptionPane.showInputDialog(win, message, resultName);
            } while( resultName != null
                    && !resultName.isEmpty()
                    && !makeWorkspaceDir(resultName));
        });

        goLaunchButton.addActionListener(e -> tryLaunch());

        // Shows a form for server URL, instance nickname and optional workspace, and reopens it
        // with the entered values after each validation or download error, until an instance is
        // created or the dialog is cancelled.
        newInstanceButton.addActionListener(e -> {
            JLabel urlLabel = new JLabel("Server URL: ");
            JTextField urlTextField = new JTextField(30);
            urlTextField.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(final AncestorEvent event) {
                    event.getComponent().requestFocusInWindow();
                    urlTextField.selectAll();
                }

                @Override
                public void ancestorRemoved(final AncestorEvent event) {

                }

                @Override
                public void ancestorMoved(final AncestorEvent event) {

                }
            });
            urlTextField.setText(DEFAULT_SERVER_URL);
            JLabel instanceLabel = new JLabel("Instance Nickname: ");
            JTextField instanceTextField = new JTextField(30);
            JLabel workspaceLabel = new JLabel("Workspace Name: ");
            JTextField workspaceTextField = new JTextField(30);
            workspaceTextField.setText("");

            String urlToolTip = "Enter the server URL from which to download client jars.\n"+
                    "This is the URL from which you downloaded the Iris Caldador installer, \n"+
                    "or the correct server address will be mentioned on that page.";
            urlTextField.setToolTipText(urlToolTip);
            urlLabel.setToolTipText(urlToolTip);
            String instanceToolTip = "This will be the name of a subdirectory associated with the server URL above.";
            instanceLabel.setToolTipText(instanceToolTip);
            instanceTextField.setToolTipText(instanceToolTip);
            String workspaceToolTip = "Optional.  You may have multiple workspaces, and you may create them later.";
            workspaceLabel.setToolTipText(workspaceToolTip);
            workspaceTextField.setToolTipText(workspaceToolTip);

            JPanel serverConfigPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor=GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            serverConfigPanel.add(urlLabel, c);
            c.gridx = 1;
            c.gridy = 0;
            serverConfigPanel.add(urlTextField, c);
            c.gridx = 0;
            c.gridy = 1;
            serverConfigPanel.add(instanceLabel, c);
            c.gridx = 1;
            c.gridy = 1;
            serverConfigPanel.add(instanceTextField, c);
            c.gridx = 0;
            c.gridy = 2;
            serverConfigPanel.add(workspaceLabel, c);
            c.gridx = 1;
            c.gridy = 2;
            serverConfigPanel.add(workspaceTextField, c);

            while(true) {
                int selection = JOptionPane.showOptionDialog(
                        parentFrame,
                        serverConfigPanel,
                        "Configure Instance",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        null,
                        null);

                if (selection == JOptionPane.OK_OPTION) {
                    // Only the URL is trimmed; the instance and workspace names are used exactly
                    // as typed.
                    String serverUrl = urlTextField.getText().trim();
                    if(serverUrl.isEmpty()) {
                        JOptionPane.showMessageDialog(
                                parentFrame,
                                "Server URL field cannot be empty.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    try {
                        new URL(serverUrl);
                    } catch (MalformedURLException e1) {
                        try {
                            new URL("http://" + serverUrl);
                            serverUrl = "http://" + serverUrl;
                        } catch (MalformedURLException e2) {
                            JOptionPane.showMessageDialog(
                                    launcherPanel,
                                    serverUrl + " is not a valid URL.\n Exception: " + e2,
                                    "Malformed Server URL",
                                    JOptionPane.ERROR_MESSAGE);
                            continue;
                        }

                    }

                    String instanceName = instanceTextField.getText();
                    if(instanceName.isEmpty()) {
                        JOptionPane.showMessageDialog(
                                parentFrame,
                                "Instance Name field cannot be empty.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                    // The test is made in the program root, where fetchData writes the instance
                    // files, so an existing instance or any same-named file blocks the name.
                    if(new File(String.join(File.separator, rootDirectory, instanceName)).exists()) {
                        JOptionPane.showMessageDialog(
                                parentFrame,
                                "Cannot create instance named \"" + instanceName + "\". A file or folder already exists with that name.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }


                    try {
                        // Downloads first; the combo entry, selection and workspace directories
                        // are created only after every file has arrived, so a failed download adds
                        // nothing to the list.
                        fetchData(serverUrl, rootDirectory, instanceName);
                        // This entry shows the URL as typed, while a later updateInstances shows
                        // the appbase read from the downloaded getdown.txt.
                        instanceComboBox.addItem(new InstanceEntry(instanceName, serverUrl));
                        // Selecting the new instance refreshes the workspace list, and
                        // makeWorkspaceDir below creates the workspace under this selection.
                        selectInstance(instanceName);
                        String workspaceName = workspaceTextField.getText();
                        if(!workspaceName.isEmpty()){
                            makeWorkspaceDir(workspaceName);
                        }
                        // The console workspace directory is created for every new instance, so
                        // console-mode launches have the directory their -Dworkspace argument
                        // points to.
                        getWorkspaceDir(instanceName,consoleWorkspaceName).mkdirs();
                        goLaunchButton.requestFocus();
                        return;

                    } catch (MalformedURLException e1) {
                        JOptionPane.showMessageDialog(
                                launcherPanel,
                                serverUrl + " is not a valid URL.\n Exception: " + e1,
                                "Malformed Server URL",
                                JOptionPane.ERROR_MESSAGE);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(
                                launcherPanel,
                                "Failed to contact server \"" + serverUrl + "\".\nException: " + e1,
                                "Error Contacting Server",
                                JOptionPane.ERROR_MESSAGE);
                    }

                } else { //user cancelled 'configure instances' dialog
                    return;
                }
            }
        });

        // In console mode the fixed console workspace is saved instead of the combo selection,
        // matching what doLaunch() uses.
        saveButton.addActionListener(e -> doSave(getSelectedInstance(), irisRadioButton.isSelected() ? getSelectedWorkspace() : "console", irisConsoleRadioButton.isSelected()));
        deleteSelectedInstanceButton.addActionListener(e -> doRemoveInstance());

        deleteSelectedWorkspaceButton.addActionListener(e -> doRemoveWorkspace());

        // add/override generic action listeners
        AbstractAction escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                quit();
            }
        };
        // Escape and Enter are bound at window level, so they act whichever component has focus.
        launcherPanel.registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        AbstractAction enterAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                tryLaunch();
            }
        };
        // Enter goes through tryLaunch, which does nothing while the Launch button is disabled.
        launcherPanel.registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        cancelButton.addActionListener(e -> quit());

        // Switching mode changes what can be launched, so both radio buttons recompute the
        // buttons.
        irisRadioButton.addActionListener(e -> doUpdateButtons());
        irisConsoleRadioButton.addActionListener(e -> doUpdateButtons());
    }

    /**
     * Create a string that would be a valid filename, by replace invalid characters with underscores.
     *
     * @param workspace The workspace name to be used as part of the GC file.
     * @return a string that is a valid filename, replacing invalid characters with underscores.
     */
    private static String sanitizeWorkspaceForGC(String workspace) {
        // Replaces each character other than letters, digits, '-', '_' and '.' with '_', e.g. "My
        // Space#1" becomes "My_Space_1", so the workspace name can form part of a log-file name.
        return workspace.replaceAll("[^A-Za-z0-9-_.]", "_");
    }

    /**
     * Create a name for a garbage collection file that is "unique" for this process.
     *
     * Note: this doesn't actually create a file -- it just returns a File to which we want
     * the Garbage Collector to write progress.
     *
     * @param logdir The log directory
     * @return a File that should likely contain GC output.
     * @throws IOException if we cannot create the name or the log directory.
     */
    private File createUniqueGCFile(final File logdir, final String workspace) throws IOException {
        // Creates the log directory when needed; a failed mkdirs is caught by the isDirectory
        // check below, which also rejects a plain file of that name.
        if(!logdir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            logdir.mkdirs();
        }

        if(!logdir.isDirectory()) {
            throw new IOException("log directory is invalid: "+logdir.getPath());
        }

        // File name should be "unique" per workspace and run
        final String gc_logname ="iris_" + sanitizeWorkspaceForGC(workspace) + ".gc_detailed.%t.%p.log";
        return new File(logdir, gc_logname);
    }

    /**
     * Appends each trimmed line that is neither blank nor starts with # as one JVM argument; a
     * missing file adds nothing and an error opening it is only logged.
     */
    private void readArgsFromFile(File jvmArgFile, List<String> collector) {
        if (jvmArgFile.exists()) {
            try (Stream<String> lines = Files.lines(jvmArgFile.toPath())) {
                lines.map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .filter(s -> !s.startsWith("#"))
                        .forEach(line -> collector.add(line.trim()));
            } catch (IOException readError) {
                System.out.println("Failed to open and parse file \"" + jvmArgFile.toString() + "\"." +
                        "  Exception: " + readError);
            }
        }
    }

    /**
     * Collects JVM arguments from jvmargs.txt in the workspace root, then in
     * <workspaceRoot>/<instance>, then in the workspace directory, concatenated in that order;
     * doLaunch appends its own -D and -Xloggc arguments after these.
     */
    private List<String> loadJvmArgumentOverrides(String instance, String workspace) {
        List<File> locationsToCheck = new ArrayList<>(3);
        File f = new File(getWorkspaceRoot());
        locationsToCheck.add(new File(f, JVM_ARGS_FILE));
        f = new File(f, instance);
        locationsToCheck.add(new File(f, JVM_ARGS_FILE));
        f = getWorkspaceDir(instance, workspace);
        locationsToCheck.add(new File(f, JVM_ARGS_FILE));

        List<String> args = new ArrayList<>();
        locationsToCheck.forEach(file -> readArgsFromFile(file, args));
        return args;
    }

    /**
     * Starts the installed program without updating, used when doLaunch obtained only a shared
     * update lock. It verifies the installed resources first and refuses to start if any fail,
     * releases the workspace lock so the child can take it, then creates the process and shows a
     * failure dialog if the launch check reports an error within 1000 ms. Returns true only when
     * the process was started and no error was reported.
     */
    private boolean launchAppDirectly(
            final String instance,
            final FileLock workspaceLock,
            List<String> jvmargs,
            List<String> appargs)
            throws IOException{

        //noinspection ConstantConditions
        File appdir = new File(rootDirectory, instance);
        // No app id and no signer certificates are supplied to the application object.
        String appid = null;
        List<Certificate> signers = null;
        Application app = new IrisApplication(null, appdir, appid, signers, jvmargs, appargs);

        app.init(true);
        // no_unpack is set to true for the verification only and restored in finally; if it was
        // unset beforehand it becomes "false" rather than being removed.
        final String prevNoUnpack = System.setProperty("no_unpack", "true");
        try {

            // Verify the installed resources before launching.
            List<Resource> rc = app.verifyResources(noop -> {}, null, null);

            // A non-empty result lists resources that failed verification; this path may not
            // update, so the launch is refused and the user is asked to close other programs so
            // that a later launch can update.
            if(rc != null && !rc.isEmpty()) {
                String message ="Instance \"" + instance + "\" is in an inconsistent state and needs to be updated.\n" +
                "Close all Caldador Iris programs that could be using this instance before launching again to complete the installation.";
                System.out.println(message);
                JOptionPane.showMessageDialog(launcherPanel,
                        message,
                        "Launch Failed",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

        } catch (InterruptedException e) {
            System.out.println("Interrupted while verifying installation.");
            return false;
        } finally {
            System.setProperty("no_unpack", prevNoUnpack == null ? "false" : prevNoUnpack );
        }

        // Release the workspace lock so the launched process can take it.
        //noinspection ConstantConditions
        if (workspaceLock != null){
            // Released before the child starts so it can acquire the same workspace lock;
            // doLaunch's finally then sees it as invalid and skips it.
            workspaceLock.release();
        }

        Process proc = app.createProcess(true);

        // A true result is treated as a failed start and reported to the user; the wait passed is
        // 1000 ms.
        if(IrisGetdown.checkForLaunchError(proc, 1000L)) {
            JOptionPane.showMessageDialog(launcherPanel,
                    "Iris Console launch failed.  Please contact Caldador support if this persists.",
                    "Launch Failed",
                    JOptionPane.ERROR_MESSAGE);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Launches one instance/workspace pair after checking that console mode comes with the console
     * workspace and workspace mode with any other. It waits up to 300,000 ms (five minutes) for
     * the update lock behind a Stop Waiting dialog, takes the workspace lock outside console mode,
     * builds the JVM and application arguments, then either hands everything to a Getdown update
     * (exclusive lock) or starts the program directly (shared lock). Returns true once the launch
     * is handed off or started; the finally releases any lock not passed on.
     */
    private boolean doLaunch(final String instance, final String workspace, boolean consolemode) throws IOException, InterruptedException {

        // E.g. ("prod", "console", true) and ("prod", "main", false) pass, while ("prod", "main",
        // true) and ("prod", "console", false) are rejected.
        if (   instance == null || instance.isEmpty()
            || workspace == null || workspace.isEmpty()
            || (consolemode && !consoleWorkspaceName.equals(workspace))
            || (!consolemode && consoleWorkspaceName.equals(workspace)))
        {
            JOptionPane.showMessageDialog(launcherPanel,
                    new Object[]{
                            "Internal Error: unexpected parameters.  Please report this to Caldador Support.",
                            " \n",
                            "    instance = " + (instance != null ? instance : "(not specified)"),
                            "    workspace = " + (workspace != null ? workspace : "(not specified)"),
                            "    consolemode = " + consolemode},
                    "Invalid Configuration",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        FileLock updateLock = null;
        FileLock workspaceLock = null;

        try {

            // Attempt to acquire the lock on the gettingDown.lock file.
            updateLock = getHighestUpdateLockWithDialog(rootDirectory, instance, 300_000);

            // Null means no lock was obtained in time, the user pressed Stop Waiting, or the
            // attempt threw; the launch just stops.
            if (updateLock == null || !updateLock.isValid()) {
                return false;
            }

            // Attempt to get the workspace lock if we're not in console mode.
            if(!consolemode) {
                workspaceLock = getWorkspaceLock(instance, workspace);

                if (workspaceLock == null || !workspaceLock.isValid()){
                    JOptionPane.showMessageDialog(launcherPanel,
                            new Object[]{
                                    "Could not start Caldador Iris.  Another instance of Iris seems to be running in instance \"" + instance +"\" and has workspace \""+workspace+"\" locked.",
                                    "Close any programs that might be using using this instance and workspace and try again."},
                            "Execution Conflict",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            //noinspection StringConcatenationMissingWhitespace
            String appdir = Paths.get(rootDirectory, instance).toString();
            // Logs go to <programRoot>/<instance>/logs regardless of the workspace root.
            File logdir = new File(appdir, "logs");

            // configure JVM args
            List<String> jvmargslist = loadJvmArgumentOverrides(instance, workspace);
            jvmargslist.add("-Ddevroot=" + appdir);
            // In console mode this points at the console workspace directory.
            jvmargslist.add("-Dworkspace=" + getWorkspaceDir(instance, workspace));
            jvmargslist.add("-DIrisConsole.logPath=" + logdir.getPath());
            // Building the GC file name may create the logs directory and throws IOException if it
            // cannot, which aborts the launch.
            jvmargslist.add("-Xloggc:" + createUniqueGCFile(logdir, workspace));

            //configure application args
            List<String> appargslist = new ArrayList<>();
            if (consolemode) {
                appargslist.add("-standalone");
            }

            // Exclusive means no other process holds the update lock, so this launcher may update
            // the instance files before starting.
            if (!updateLock.isShared()) {
                // Exclusive update lock: run getdown to update, clean and do the user configuration before launching.
                System.out.println("Got exclusive update lock. Running update, clean, and user configuration.");
                // launchGetdownThread returns once the Getdown thread has started, so this method
                // returns without waiting for the update to finish.
                launchGetdownThread(appdir, updateLock, jvmargslist, appargslist);
                //IrisGetdown will now have responsibility for the lock.
                updateLock = null;
                return true;

            } else {
                // Shared update lock: launch the application directly without updating.
                System.out.println("Got shared update lock. Running the application.");
                if(!launchAppDirectly(instance, workspaceLock, jvmargslist, appargslist)) {
                    return false;
                }

                return true;
            }

        } finally {
            // Runs on every exit path; a lock handed to Getdown was set to null above and is left
            // alone, and one released in launchAppDirectly is no longer valid.
            if (updateLock != null && updateLock.isValid()) {
                //noinspection ConstantConditions
                updateLock.release();
            }
            if(workspaceLock != null && workspaceLock.isValid()) {
                //noinspection ConstantConditions
                workspaceLock.release();
            }
        }
    }

    /**
     * Reads the current selection; console mode always uses the fixed console workspace, so the
     * parameter check in doLaunch passes.
     */
    private boolean doLaunch() throws IOException, InterruptedException {
        return doLaunch(getSelectedInstance(),
                irisRadioButton.isSelected() ? getSelectedWorkspace() : "console",
                irisConsoleRadioButton.isSelected());
    }

    /**
     * Shared entry point for the Launch button and both Enter bindings; closes the window after a
     * successful launch and turns any exception or error into a dialog while the window stays
     * open.
     */
    private void tryLaunch() {
        if(!goLaunchButton.isEnabled()) {  // make sure the launch button hasn't been disabled via keyboard action
            return;
        }

        try {
            if (doLaunch()) {
                quit();
            }
        } catch (Throwable e1) {
            JOptionPane.showMessageDialog(
                    parentFrame,
                    new Object[]{"Failed to launch.", "Exception:", e1},
                    "Failed to launch",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * After confirmation, takes the workspace lock to show no process is using it, releases it and
     * deletes the whole workspace directory; the list is refreshed whether or not anything was
     * removed.
     */
    private void doRemoveWorkspace() {
        String instance = getSelectedInstance();
        String workspace = getSelectedWorkspace();
        int selection = JOptionPane.showOptionDialog(
                parentFrame,
                new Object[]
                        {
                                "This will permanently remove workspace \"" + workspace + "\" from instance \""+instance+"\".",
                                "Are you sure you want to continue?",
                        },
                "Delete Workspace",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                null);

        if (selection == JOptionPane.OK_OPTION){
            // A null or invalid lock means another process holds the workspace, so nothing is
            // deleted.
            FileLock workspaceLock = getWorkspaceLock(instance, workspace);
            if(workspaceLock == null || !workspaceLock.isValid()) {
                JOptionPane.showMessageDialog(launcherPanel,
                        new Object[]{
                                "An instance of Caldador Iris seems to be running in instance \"" + instance +"\" and has workspace \""+workspace+"\" locked.",
                                "Close any programs that might be using using this instance and workspace and try again."},
                        "Execution Conflict",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                File path = getWorkspaceDir(instance, workspace);
                try {
                    //noinspection ConstantConditions
                    workspaceLock.release();
                    FileUtils.deleteDirectory(path);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(
                            launcherPanel,
                            "Failed to remove directory \"" + path.toString() + "\". Close any applications that might have files open in this folder and try again. This workspace is likely in an inconsistent state.",
                            "Failed to remove Workspace",
                            JOptionPane.ERROR_MESSAGE);
                }
            }

        }
        refreshWorkspaceList();
    }

    /**
     * After confirmation, deletes the instance directory under the program root, but only when the
     * update lock can be taken exclusively at once; a shared or missing lock means some process is
     * using the instance. Both lists are refreshed afterwards.
     */
    private void doRemoveInstance() {
        String instance = getSelectedInstance();
        int selection = JOptionPane.showOptionDialog(
                parentFrame,
                new Object[]
                        {
                                "This will permanently remove instance \"" + instance + "\" and its " + workspaceComboBox.getItemCount() + " workspaces.",
                                "Are you sure you want to continue?",
                        },
                "Delete Instance",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                null);

        if (selection == JOptionPane.OK_OPTION){
            FileLock updateLock = null;

            try{
                // Timeout 0: the delete either proceeds at once or reports a conflict, without the
                // waiting dialog doLaunch uses.
                updateLock = getHighestUpdateLock(rootDirectory, instance, 0);
            } catch (IOException e) {
                System.err.println("Exception acquiring update lock on: \"" + String.join(File.separator, rootDirectory, instance) + "\".  Exception: " + e );
            }
            // Deletion needs the lock exclusively; a lock that could only be taken shared shows
            // the instance is in use and is given back before the error dialog.
            if(updateLock == null || !updateLock.isValid() || updateLock.isShared()) {
                // a shared lock kept here would make the next try in this JVM throw
                if (updateLock != null) {
                    ((FileLockWrapper) updateLock).release();
                }
                JOptionPane.showMessageDialog(launcherPanel,
                        "An instance of Caldador Iris seems to be running in instance \"" + instance + "\" and has the instance locked." +
                                "Close any programs that might be using using this instance and try again.",
                        "Execution Conflict",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                File path = new File(String.join(File.separator, rootDirectory, instance));
                try {
                    //noinspection ConstantConditions
                    updateLock.release();
                    FileUtils.deleteDirectory(path);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(
                            launcherPanel,
                            "Failed to remove directory \"" + path.toString() + "\". Close any applications that might have files open in this folder and try again. This instance is likely in an inconsistent state.",
                            "Failed to remove Instance",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
         }
        // updateInstances rebuilds the instance list from disk, and refreshWorkspaceList then
        // follows whichever instance is selected afterwards.
        updateInstances();
        refreshWorkspaceList();
    }

    /**
     * Writes a key = value launch file that main accepts as its first argument for a direct
     * launch. The suggested name is instance-workspace.iris or instance-console.irisconsole, e.g.
     * prod-main.iris; when the chosen name has no extension the matching one is appended.
     */
    private void doSave(String instance, String workspace, boolean isConsoleMode) {
        String defaultName = instance + (isConsoleMode ? ( "-console.irisconsole" ) : ( '-' + workspace + ".iris" ));
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(defaultName));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Iris file (.iris, .irisconsole)",
                "iris",
                "irisconsole" );

        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);

        int val = fileChooser.showDialog(launcherPanel, "Save Iris file");

        if(val != JFileChooser.APPROVE_OPTION){
            return; // User cancelled, do nothing
        }

        File irisFile = fileChooser.getSelectedFile();
        //noinspection ConstantConditions
        if (FilenameUtils.getExtension(irisFile.getName()).isEmpty()) {
            //noinspection ConstantConditions
            irisFile = new File(irisFile.getAbsolutePath() + (isConsoleMode ? ".irisconsole" : ".iris"));
        }

        try (BufferedWriter out = new BufferedWriter(new FileWriter(irisFile))) {
            // Outside Windows the file starts with a #! line giving the absolute path of a
            // launcher script in the current directory, and is later made executable for its
            // owner, so the file itself can be run.
            if (!OSUtil.runningWindows()) {
                //noinspection ConstantConditions
                out.write("#!" + new File(".").getCanonicalPath() + "/CaldadorLauncher.sh");
                out.newLine();
            }
            // Keys match those main reads with getLastString: instance, workspace and consolemode.
            out.write("instance = ");
            out.write(instance);
            out.newLine();
            out.write("workspace = ");
            out.write(workspace);
            out.newLine();
            out.write("consolemode = ");
            out.write(Boolean.toString(isConsoleMode));
            out.newLine();
            out.flush();
            // Closing here comes before the permission change; the second close from
            // try-with-resources does nothing.
            out.close();

            if (!OSUtil.runningWindows()) {
                //noinspection ResultOfMethodCallIgnored
                irisFile.setExecutable(true, true);
            }
        } catch (IOException e){
            JOptionPane.showMessageDialog(launcherPanel,
                    "Failed to save to file \"" + irisFile.getAbsoluteFile() + "\"",
                    "Failed to save file",
                    JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Creates a workspace for the selected instance, showing an error and returning false for a
     * reserved name in any case (e.g. Console), an existing path or a failed mkdirs; on success it
     * refreshes and selects the new workspace. A false result makes the new-workspace prompt ask
     * again.
     */
    private boolean makeWorkspaceDir(final String workspaceName) {
        // Only computes the path; nothing is created before the mkdirs below.
        File newDir = getWorkspaceDir(getSelectedInstance(), workspaceName);

        for (String illegalName : illegalWorkspaceNames) {
            if (workspaceName.equalsIgnoreCase(illegalName)) {
                JOptionPane.showMessageDialog(launcherPanel,
                        "\""+illegalName+"\" is not allowed as a workspace name.",
                        "Error Creating Workspace",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        if(newDir.exists()) {
            JOptionPane.showMessageDialog(launcherPanel,
                    "Cannot create workspace named \"" + workspaceName + "\". A file or folder already exists with that name.",
                    "Error Creating Workspace",
                    JOptionPane.ERROR_MESSAGE);

            return false;
        }
        if(!newDir.mkdirs()){
            JOptionPane.showMessageDialog(launcherPanel,
                    "Failed to create directory \"" + newDir.getAbsolutePath() + "\"",
                    "Error Creating Workspace",
                    JOptionPane.ERROR_MESSAGE);

            return false;
        }
        refreshWorkspaceList();
        selectWorkspace(workspaceName);
        return true;
    }

    /**
     * Rebuilds the instance combo from the program root: each entry holding a getdown.txt is an
     * instance, shown with the appbase read from that file. The previous instance and workspace
     * names are captured before clearing, because clearing and refilling change the selection, and
     * are reselected by name when they still exist.
     */
    private void updateInstances() {
        File path = new File(rootDirectory);

        if(path.isDirectory()) {
            // A plain file never has a getdown.txt beneath it, so only directories match;
            // listFiles returns them in no guaranteed order.
            File[] instances = path.listFiles(pathname -> new File( pathname + File.separator + GETDOWN_CONFIG_FILE ).exists());

            //noinspection ConstantConditions
            if (instances != null) {
                String previousInstanceName = getSelectedInstance();
                String previousWorkspaceName = getSelectedWorkspace();

                instanceComboBox.removeAllItems();
                for (File f : instances) {
                    String serverUrl = "server unknown";
                    File configFile = new File(f, GETDOWN_CONFIG_FILE);
                    try {
                        Map<String, Object> cdata = ConfigUtil.parseConfig(configFile, true);
                        //noinspection ConstantConditions
                        serverUrl = (String) cdata.get(GETDOWN_PROP_APPBASE);
                    } catch (IOException e) {
                        System.out.println("Error: could not read appbase from " + configFile.getAbsolutePath());
                    }
                    instanceComboBox.addItem(new InstanceEntry(f.getName(), serverUrl));
                }

                selectInstance(previousInstanceName);
                selectWorkspace(previousWorkspaceName);
            }
        }
    }

    /**
     * Derives every button's enabled state and tooltip from the mode and the two lists. Workspace
     * mode needs at least one workspace to launch, console mode only an instance. With no instance
     * selected the workspace controls end up disabled in either mode.
     */
    private void doUpdateButtons() {
        if(irisRadioButton.isSelected()) {
            if(workspaceComboBox.getItemCount() > 0) {
                goLaunchButton.setEnabled(true);
                goLaunchButton.setToolTipText("Launch Caldador Iris with instance " +
                        "\"" + getSelectedInstance() + "\"" +
                        " and workspace " +
                        "\"" + getSelectedWorkspace() + "\"" );

            } else {
                goLaunchButton.setEnabled(false);
                goLaunchButton.setToolTipText("Select an instance and workspace in order to launch Caldador Iris");
            }
            workspaceComboBox.setEnabled(true);
            createNewWorkspaceButton.setEnabled(true);
        } else {
            if(instanceComboBox.getItemCount() > 0) {
                goLaunchButton.setEnabled(true);
                goLaunchButton.setToolTipText("Launch Caldador Iris (Console only) with instance \""+getSelectedInstance() + "\"");
            } else {
                goLaunchButton.setEnabled(false);
                goLaunchButton.setToolTipText("Create an instance and workspace in order to launch Caldador Iris");
            }
            workspaceComboBox.setEnabled(false);
            createNewWorkspaceButton.setEnabled(false);
        }
        // Save follows Launch, so a launch file can only be saved for a combination that can be
        // launched.
        saveButton.setEnabled(goLaunchButton.isEnabled());

        String instanceName = getSelectedInstance();
        String workspaceName = getSelectedWorkspace();

        deleteSelectedWorkspaceButton.setEnabled(workspaceComboBox.isEnabled() && (workspaceComboBox.getItemCount() > 0));
        if(deleteSelectedWorkspaceButton.isEnabled()) {
            deleteSelectedWorkspaceButton.setToolTipText("Delete workspace \"" + workspaceName + "\" from instance \"" + instanceName +"\"");
        } else {
            deleteSelectedWorkspaceButton.setToolTipText("Select a workspace to enable deletion");
        }

        deleteSelectedInstanceButton.setEnabled(instanceComboBox.getItemCount() > 0);
        if(deleteSelectedInstanceButton.isEnabled()) {
            // Picks the wording by count: 1 gives "its workspace", 0 gives "its 0 workspaces", 3
            // gives "its 3 workspaces".
            deleteSelectedInstanceButton.setToolTipText(
                    "Delete instance \""+instanceName+"\" and its " +
                            (workspaceComboBox.getItemCount() == 1 ? "workspace" : (workspaceComboBox.getItemCount() + " workspaces"))
            );
        } else {
            deleteSelectedInstanceButton.setToolTipText("Create an instance to enable deletion");
        }

        if(instanceName != null) {
            createNewWorkspaceButton.setToolTipText("Create a new workspace for instance \"" + instanceName + "\"");
        } else {
            createNewWorkspaceButton.setEnabled(false);
            workspaceComboBox.setEnabled(false);
            createNewWorkspaceButton.setToolTipText("Create an instance in order to create workspaces");
        }
    }

    /**
     * Builds the panel, sets the workspace root before addListeners and setRoots, which read it,
     * and finally adds the panel to the frame. A null or empty workspace root falls back to the
     * current working directory. A null frame is rejected after setupUI has already run.
     */
    public IrisConfigurationLauncher(JFrame parentFrame, String workspaceRoot) {
        setupUI();

        if (parentFrame == null) {
            throw new IllegalArgumentException("Parent frame parameter cannot be null.");
        }

        this.parentFrame = parentFrame;
        // Set the workspace root -- if the user specified a workspace root on the command line,
        // use that value, otherwise use the installation root.
        this.workspaceRoot = (workspaceRoot == null || workspaceRoot.isEmpty()) ?   getIrisDataRoot() : new File(workspaceRoot).toString();
        addListeners();
        setRoots();

        parentFrame.getContentPane().add(launcherPanel);
    }

    /**
     * Lists the directories under <workspaceRoot>/<instance>/workspaces, except those named
     * exactly cache or console, as workspace items, then reselects the previous workspace name if
     * the current instance has one of that name and recomputes the buttons. With no instance
     * selected the list stays empty.
     */
    private void refreshWorkspaceList() {
        String instanceName = getSelectedInstance();
        String priorSelection = getSelectedWorkspace();
        workspaceComboBox.removeAllItems();
        if(instanceName != null){
            File path = Paths.get(getWorkspaceRoot(), instanceName, WORKSPACES_DIR).toFile();
            if(path.isDirectory()) {
                // The cast selects the FileFilter overload of listFiles, since the Commons IO
                // filter implements both FileFilter and FilenameFilter.
                File[] workspaceFiles = path.listFiles((java.io.FileFilter) new AndFileFilter(
                        DirectoryFileFilter.DIRECTORY,
                        new NotFileFilter(new NameFileFilter(illegalWorkspaceNames))));
                //noinspection ConstantConditions
                if (workspaceFiles != null) {
                    for(File f : workspaceFiles){
                        workspaceComboBox.addItem(new WorkspaceEntry(instanceName, f.getName()));
                    }
                }
            }

            selectWorkspace(priorSelection);
        }
        doUpdateButtons();
    }

    /**
     * Returns the name part only, or null when the list is empty.
     */
    private String getSelectedWorkspace() {
        WorkspaceEntry w = (WorkspaceEntry)workspaceComboBox.getSelectedItem();
        if(w != null) {
            return w.getWorkspaceName();
        } else {
            return null;
        }
    }

    /**
     * Selects the first item whose name equals the argument exactly, case-sensitive, and reports
     * whether one was found; null matches nothing.
     */
    private boolean selectWorkspace(String workspaceName) {
        if (workspaceName == null) return false;
        for(int i = 0; i < workspaceComboBox.getItemCount(); i++) {
            WorkspaceEntry entry = workspaceComboBox.getItemAt(i);
            if(entry != null){
                if(workspaceName.equals(entry.getWorkspaceName())) {
                    workspaceComboBox.setSelectedIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    private String getSelectedInstance() {
        InstanceEntry i = (InstanceEntry)instanceComboBox.getSelectedItem();
        if(i != null) {
            return i.getNickname();
        } else {
            return null;
        }
    }

    /**
     * Same exact-match lookup over instance nicknames; a change of selection fires the combo's
     * item listener and so refreshes the workspace list.
     */
    private boolean selectInstance(String instanceName){
        if (instanceName == null) return false;
        for(int i = 0; i < instanceComboBox.getItemCount(); i++){
            InstanceEntry entry = instanceComboBox.getItemAt(i);
            if(entry != null){
                if(instanceName.equals(entry.getNickname())) {
                    instanceComboBox.setSelectedIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the update lock, JVM arguments and application arguments to a Getdown run on its own
     * thread. If building or starting it fails, the lock is released here and the failure rethrown
     * as a RuntimeException; once start() returns, the lock belongs to the IrisGetdown made by the
     * factory.
     */
    private void launchGetdownThread(String appdir, FileLock updateLock,
                                     final List<String> jvmargs,
                                     final List<String> appargs) throws IOException {
        // protect against Getdown terminating the process prematurely
        //noinspection LambdaParameterNamingConvention
        GetdownApp.setExitHandler(rc -> { throw new RuntimeException("Error constructing application.  Check logs for details."); });



        try {

            // Inserting at index 0 twice gives [appdir, "", original args...], e.g.
            // ["-standalone"] becomes [appdir, "", "-standalone"]; the caller's list is changed in
            // place.
            appargs.add(0, "");            // empty argument after the app dir
            appargs.add(0, appdir);        // the app dir is the first argument

            Getdown app = GetdownApp.make(
                    new IrisGetdownFactory(updateLock), // hands the update lock to the IrisGetdown it creates
                    Util.toStringArray(jvmargs),
                    Util.toStringArray(appargs) );

            app.start();
            // The getdown thread has the lock now....
            updateLock = null;
        } catch (Exception e) {
            throw new RuntimeException("Update failed to launch with exception: " + e);
        }  finally {
            if(updateLock != null) {
                //noinspection ConstantConditions
                updateLock.release();
            }
        }
    }

    /**
     * Passes the update lock into the first IrisGetdown it creates and then drops it, so the lock
     * has a single owner and any later create call would pass null.
     */
    @SuppressWarnings("ClassCanBeStatic")
    private class IrisGetdownFactory implements GetdownApp.GetdownFactory {
        private FileLock updateLock;

        IrisGetdownFactory(FileLock updateLock){
            this.updateLock = updateLock;
        }

        @Override
        public Getdown create(File appDir,
                              String appId,
                              List<Certificate> crts,
                              String[] jvmargs,
                              String[] appArgs) {
            Getdown getdown = new IrisGetdown(updateLock, appDir, appId, crts, jvmargs, appArgs);
            updateLock = null;      // ownership of the lock now belongs to IrisGetdown
            return getdown;
        }
    }

    /** Close this dialog. */
    private void quit() {
        // Dispatching WINDOW_CLOSING first lets window listeners react as if the user closed the
        // frame; dispose then frees the frame.
        parentFrame.dispatchEvent(new WindowEvent(parentFrame, WindowEvent.WINDOW_CLOSING));
        parentFrame.dispose();
    }

    /**
     * Reads a config value that may be a single String or a String[]; e.g. {"a", "b"} yields "b".
     * A missing key, an empty array or any other type gives null.
     */
    private static String getLastString(Map<String, Object> map, String key) {
        Object instance = map.get(key);
        if(instance == null) {
            return null;
        }
        if(instance instanceof String) {
            return (String)instance;
        }
        if(instance instanceof String[]) {
            String [] arr = (String[])instance;
            // a repeated key uses its last value
            return arr.length > 0 ? arr[arr.length-1] : null;
        }
        return null;
    }

    /**
     * Exact, case-sensitive matches only; main treats these three words, when no file of that name
     * exists, as former command-line modes and opens the window with a notice.
     */
    private static boolean isDeprecatedArgument(String arg) {
        return "Advanced".equals(arg) || "Console".equals(arg) || "Iris".equals(arg);
    }

    /**
     * The lock file is <programRoot>/<instance>/gettingdown.lock; callers treat a null or invalid
     * result as not obtained and use isShared to tell a shared lock from an exclusive one. Timeout
     * 0 is passed where the caller must not wait.
     */
    private FileLock getHighestUpdateLock(String rootDirectory, String instance, long timeout) throws IOException {
        File updateLockFile = new File(String.join(File.separator, rootDirectory, instance, UPDATE_LOCK_FILENAME));
        return FileLockWrapper.tryLockAny(updateLockFile, timeout);
    }

    /**
     * Runs thing on a new thread while a modal dialog blocks the calling thread; the dialog closes
     * when the task finishes, disposed through invokeLater, or when the user dismisses it. The
     * result is returned only if the task completed before the dialog closed; otherwise the task
     * is cancelled with interruption and null returned. Exceptions inside thing are logged and
     * also give null.
     */
    private <T> T doTimedThingWithDialog(JDialog dialog, final Callable<T> thing) {
        final FutureTask<T> ft = new FutureTask<>(() -> {
            T result = null;
            try {
                result = thing.call();
            } catch (Exception e) {
                System.out.println("Caught an exception while running subprocess: " + e);
            } finally {
                // hide the dialog once the task is done
                SwingUtilities.invokeLater(dialog::dispose);
            }
            return result;
        });
        new Thread(ft).start();
        try {
            dialog.setVisible(true);
            // Reached once the dialog has closed; a task still running means the user stopped
            // waiting, so it is cancelled with interruption.
            if (!ft.isDone()) {
                ft.cancel(true);
            }
        } finally {
            dialog.dispose();
        }

        T result = null;
        if(ft.isDone() && !ft.isCancelled()) {
            try {
                result = ft.get();
            } catch (InterruptedException | ExecutionException e) {
                System.out.println("Unexpected: exception getting result of subprocess: " + e);
            }
        } else {
            ft.cancel(true);
        }

        return result;
    }

    /**
     * Tries once without waiting, so the dialog appears only when the lock is not free at once;
     * then retries for up to timeout ms in the background while the Stop Waiting dialog shows.
     */
    private FileLock getHighestUpdateLockWithDialog(String rootDirectory, String instance, long timeout) throws IOException {
        FileLock lock = getHighestUpdateLock(rootDirectory, instance, 0);
        if(lock != null && lock.isValid()) {
            return lock;
        }

        JOptionPane pane = new JOptionPane(
                new Object[]{
                        "Another process appears to be updating this instance.",
                        "This process will continue when the other one finishes.",
                        "",
                        "Waiting for the other update to complete ..."},
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                new Object[]{"Stop Waiting"});
        JDialog dialog = pane.createDialog(launcherPanel, "Waiting for Update");
        return doTimedThingWithDialog(dialog, () -> getHighestUpdateLock(rootDirectory, instance, timeout));
    }

    /**
     * The lock file is <workspaceDir>/iris.lock; an IOException is logged and null returned, which
     * callers report as a conflict.
     */
    private FileLock getWorkspaceLock(String instance, String workspace) {
        File workspaceLockFile = new File(getWorkspaceDir(instance, workspace), WORKSPACE_LOCK_FILENAME);
        try {
            return FileLockWrapper.tryLock(workspaceLockFile, false);
        } catch (IOException e) {
            System.err.println("Exception getting workspace lock: " + workspace + ".  Exception: " + e);
        }
        return null;
    }

    /**
     * Deletes *.log files in the current directory last modified more than 604,800,000 ms ago
     * (1000 × 60 × 60 × 24 × 7, one week), printing each deleted one; runs on its own thread from
     * main and does not search subdirectories.
     */
    private static void removeOldLogFiles() {
        try (Stream<Path> files = Files.list(Paths.get(""))) {
            System.out.println("removing old log files");
            long ageLimit = System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 7L;
            files
                 .filter(p -> p.getFileName().toString().endsWith(".log"))
                 .filter(p -> p.toFile().lastModified() < ageLimit)
                 .filter(p -> p.toFile().delete())
                 .forEach(p -> System.out.println("deleted old log file: " + p));
        } catch (IOException e) {
            System.err.println("Exception deleting old log files: " + e);
        }
    }

    /**
     * Sends both stdout and stderr to launcher-<yyyy-MM-dd>-<pid>.log in the current directory,
     * appending and flushing on each println; called first in main so later output lands there. If
     * the file cannot be opened, output stays on the console.
     */
    private static void redirectOutput() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        //noinspection ConstantConditions
        File logFile = new File(getIrisDataRoot(), "launcher-" + today + "-" + Util.myProcessId() + ".log");

        try {
            // Set before the streams are replaced, and stays set even when opening the file fails.
            System.setProperty("no_log_redir", "true");
            PrintStream logOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile, true)), true);
            System.setOut(logOut);
            System.setErr(logOut);
        } catch (IOException ioe) {
            System.err.println("Unable to redirect output to '" + logFile + "': " + ioe);
        }
    }

    /**
     * Classifies the platform from the os.name system property; runningWindows accepts any name
     * containing Windows.
     */
    private static class OSUtil {
        public static boolean runningWindows() {
            return (getOSName().contains("Windows"));
        }

        public static boolean runningMacOS() {
            return (getOSName().startsWith("Mac OS"));
        }

        private static String getOSName() {
            return System.getProperty("os.name");
        }
    }

    /**
     * An error to show once the frame is visible; message may be a String or an Object[] whose
     * elements JOptionPane shows as separate lines, exception objects included.
     */
    private static class PendingError {
        final String title;
        final Object message;

        PendingError(Object message, String title){

            this.title = title;
            this.message = message;
        }
    }

    /**
     * Place the properties in a properties file into the JVM's system properties, if they have not already been set.
     * Properties that are in the file are not propagated if the property has been set.
     *
     * @param propFile the file path from which to read the properties.
     */
    static void readPropertyFile(final String propFile) {
        // A property already set, e.g. by -D on the command line, keeps its value; only new keys
        // are copied, and a missing file is just logged.
        try {
            try (InputStream propStream = new FileInputStream(propFile)) {
                Properties props = new Properties();
                props.load(propStream);
                props.forEach((key, value) -> {
                    // Properties loaded from a stream hold String keys and values, so the casts
                    // hold.
                    if(System.getProperty((String)key) == null){
                        System.setProperty((String) key, (String) value);
                    }
                });
            }
        }
        catch (FileNotFoundException notFound) {
            // this isn't necessarily an error
            System.out.println(propFile + " does not exist.");
        } catch (IOException readError) {
            // only log that we couldn't read it.
            System.out.println("Failed to read configuration file \"" + propFile + "\": " + readError);
        }
    }

    /**
     * Builds and shows the launcher on the Swing event thread. It preselects the instance and
     * workspace named by a launch file, keeping only the first error found, and when the file was
     * valid launches at once and closes without showing the window. Otherwise it shows the window,
     * then the pending error on top of it.
     */
    private static void launchUI(final String instance,
                                 final String workspace,
                                 final String consolemodeString,
                                 final PendingError beginningErrorIn,
                                 final boolean launchedByFile,
                                 final String workspaceRoot,
                                 final String configFilename) {

        // launch UI
        SwingUtilities.invokeLater(() -> {

            PendingError beginningError = beginningErrorIn;

            boolean consolemode = Boolean.parseBoolean(consolemodeString);

            JFrame frame = new JFrame(APPLICATION_TITLE);

            // Installed before the launcher is built, so every later URL connection, including the
            // downloads from the new-instance dialog, prompts with this frame as parent.
            Authenticator.setDefault(new IrisConfigurationLauncher.DialogAuthenticator(frame));

            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // The constructor already lists instances and workspaces from disk, so the selections
            // below can find them.
            IrisConfigurationLauncher launcher = new IrisConfigurationLauncher(frame, workspaceRoot);


            if(instance != null) {
                if( !launcher.selectInstance(instance) ) {
                    if(beginningError == null) {
                        beginningError = new PendingError(new Object[]{
                                "Caldador Iris configuration file \"" + configFilename + "\" specifies instance " +
                                        "\"" + instance + "\", which does not exist.",
                                " \n",
                                "    instance = " + (instance != null ? instance : "(not specified)"),
                                "    workspace = " + (workspace != null ? workspace : "(not specified)"),
                                "    consolemode = " + (consolemodeString != null ? consolemodeString : "(not specified)"),
                                " ",
                                "Starting Caldador Launcher..."},
                                "Invalid Argument");
                    }
                }
            }

            if(workspace != null) {
                if ( !launcher.selectWorkspace(workspace) ) {
                    // A missing workspace is ignored in console mode, which launches with the
                    // console workspace anyway.
                    if (!consolemode && beginningError == null) {
                        beginningError = new PendingError(new Object[]{
                                "Caldador Iris configuration file \"" + configFilename + "\" specifies workspace " +
                                        "\"" + workspace + "\", which does not exist in instance " +
                                        "\""+instance+"\".",
                                " \n",
                                "    instance = " + (instance != null ? instance : "(not specified)"),
                                "    workspace = " + (workspace != null ? workspace : "(not specified)"),
                                "    consolemode = " + (consolemodeString != null ? consolemodeString : "(not specified)"),
                                " ",
                                "Starting Caldador Launcher..."},
                                "Invalid Argument");
                    }
                }
            }

            if(consolemode) {
                launcher.irisConsoleRadioButton.setSelected(true);
            } else {
                launcher.irisRadioButton.setSelected(true);
            }

            if(beginningError == null && launchedByFile) {
                String productName = consolemode ? "Iris Console" : "Iris";
                try {
                    // Console mode or a null workspace maps to the console workspace, matching
                    // doLaunch's parameter check.
                    if (launcher.doLaunch(instance, consolemode || workspace == null ? "console" : workspace, consolemode)) {
                        launcher.quit();
                        return;
                    } else {
                        beginningError = new PendingError(new Object[]{
                                "Failed to launch " + productName + ", cause unknown.",
                                "\n",
                                "Starting Caldador Launcher..."},
                                "Failed to launch " + productName);
                    }
                } catch (Exception e) {
                    beginningError = new PendingError(new Object[]{
                            "Failed to launch " + productName + ".",
                            "Caught exception: ",
                            e,
                            "\n",
                            "Starting Caldador Launcher..."},
                            "Failed to launch " + productName);
                }
            }

            String irisIconName = "/images/CaldadorLauncher.png";
            // When the icon resource is missing the frame keeps its default icon.
            URL irisIcon = IrisConfigurationLauncher.class.getResource(irisIconName);
            if(irisIcon != null) {
                frame.setIconImage(new ImageIcon(irisIcon).getImage());
            }

            frame.pack();
            frame.setLocationRelativeTo(null);  //do this after pack so it centers correctly.
            frame.setVisible(true);

            // Shown after setVisible so the error dialog appears over the visible launcher.
            if(beginningError != null) {
                JOptionPane.showMessageDialog(
                        frame,
                        beginningError.message,
                        beginningError.title,
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Sets up logging and properties, then reads an optional first argument as a launch file and
     * validates it before handing everything to launchUI. A launch file needs instance and
     * workspace for workspace mode, or instance and consolemode = true for console mode; e.g. a
     * file holding only "instance = prod" fails, since consolemode then defaults to false and no
     * workspace is given.
     */
    public static void main(final String[] args) {

        // Runs first so everything below is written to the log file.
        redirectOutput();

        // Read before the workspace-root property is looked up, so the file can supply it.
        readPropertyFile(CALDADOR_PROP_FILE);
        String workspaceRoot = System.getProperty("IrisConfigurationLauncher.workspaceRoot");
        // Cleanup runs alongside startup; launchUI does not wait for it.
        new Thread(IrisConfigurationLauncher::removeOldLogFiles).start(); // start a cleanup thread

        PendingError beginningError = null;
        boolean launchedByFile = false;
        String instance = null;
        String workspace = null;
        String consolemodeString = null;
        boolean consolemode = false;


        String configFilename = args.length > 0 ? args[0] : null;

        if(configFilename != null) {
            launchedByFile=true;
            File configFile = new File(configFilename);
            if(!configFile.isFile()) {    // configFile also includes non-existent files.
                // A deprecated word opens the window with a notice instead of trying a launch,
                // because launchedByFile is reset.
                if(isDeprecatedArgument(configFilename)) {
                    launchedByFile=false;    // just launch the UI with defaults.
                    beginningError = new PendingError(new Object[]{
                            "\"" + configFilename + "\" is no longer a valid argument.  " +
                                    "You must specify an iris configuration file to directly launch Iris.",
                            "\n",
                            "Starting Caldador Launcher..."},
                            "Invalid Argument");
                } else if(!configFile.exists()) {
                    // In these error cases launchedByFile stays true, but the pending error stops
                    // the direct launch in launchUI.
                    beginningError = new PendingError(new Object[]{
                            "The file specified, \"" + configFilename + "\", does not exist.",
                            "\n",
                            "Starting Caldador Launcher..."},
                            "Invalid Argument");

                } else {
                    beginningError = new PendingError(new Object[]{
                            "The file specified, \"" + configFilename + "\", is not a file.",
                            "\n",
                            "Starting Caldador Launcher..."},
                            "Invalid Argument");
                }
            } else {
                launchedByFile = true;

                try {
                    // A map holding none of the three keys is caught by the validation below as
                    // not being a launch file.
                    Map<String, Object> fileContents = ConfigUtil.parseConfig(configFile, true);
                    if(fileContents != null) {
                        instance = getLastString(fileContents, "instance");
                        workspace = getLastString(fileContents, "workspace");
                        consolemodeString = getLastString(fileContents, "consolemode");
                        // parseBoolean is true only for "true" in any case, so a missing or other
                        // value means workspace mode.
                        consolemode = Boolean.parseBoolean(consolemodeString);
                    }
                } catch (IOException readError) {
                    beginningError =  new PendingError(new Object[]{
                            "Invalid file: \"" + configFilename + "\".",
                            "Failed to read or parse the iris file.",
                            readError,
                            "\n",
                            "Starting Caldador Launcher..."},
                            "Invalid Argument");
                }
            }
        }   // else we don't have a usable file, but one wasn't asked for

        if(beginningError == null && launchedByFile) {      // validate the file contents
            // E.g. consolemode = true with instance prod is valid with or without a workspace;
            // with consolemode false both instance and workspace are required.
            boolean validIrisMode = (!consolemode && instance != null && workspace != null);
            boolean validConsoleMode = (consolemode && instance != null);
            // All three missing means the file is no launch file at all, which is reported apart
            // from an incomplete one.
            if (instance == null && workspace == null && consolemodeString == null) {
                beginningError = new PendingError(new Object[]{
                        "The file specified, \"" + configFilename + "\", does not appear to be an Caldador Iris configuration file.",
                        " \n",
                        "Starting Caldador Launcher..."},
                        "Invalid Argument");
            } else if(!validIrisMode && !validConsoleMode) {
                beginningError = new PendingError(new Object[]{
                        "The configuration specified in iris file \"" + configFilename + "\" was incorrect:",
                        " \n",
                        "    instance = " + (instance != null ? instance : "(not specified)"),
                        "    workspace = " + (workspace != null ? workspace : "(not specified)"),
                        "    consolemode = " + (consolemodeString != null ? consolemodeString  : "(not specified)"),
                        " ",
                        "Starting Caldador Launcher..."},
                        "Invalid Argument");
            }
        }


        // Called in every case; errors only change what the window shows first.
        launchUI(instance, workspace, consolemodeString, beginningError, launchedByFile, workspaceRoot, configFilename);
    }

}
