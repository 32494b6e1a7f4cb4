// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.data;

import com.threerings.getdown.util.ConfigUtil;
import com.threerings.getdown.util.ProgressObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JApplet;

import org.apache.commons.io.FileUtils;

/** An application installed in an app dir from the files its getdown.txt names. */
public class Application {

    public static final String CONFIG_FILE = "getdown.txt";
    public static final String DIGEST_FILE = "digest2.txt";
    public static final String LOCK_FILE = "gettingdown.lock";

    /** What getdown.txt says of the update window. */
    public static class UpdateInterface {
        /** The steps of an update, each with its share of the overall progress. */
        public enum Step {
            /**
             * In this stub each step has a fixed start and end percentage. Getdown's own Step enum
             * has more steps, and their percentages can be set in getdown.txt.
             */
            UPDATE_METADATA(0, 5), VERIFY_RESOURCES(5, 15), DOWNLOAD(15, 90), LAUNCH(90, 100);

            public final int start;
            public final int end;

            Step(int start, int end) {
                this.start = start;
                this.end = end;
            }
        }

        public String name;
        public List<String> iconImages;
        public boolean hideDecorations;
        public String installError;
        public String patchNotesUrl;
    }

    /** Reads nothing yet; the app id and the signers are not used here. */
    public Application(File appdir, String appid, List<Certificate> signers, String[] jvmargs, String[] appargs) {
        _appdir = appdir;
        _extraJvmArgs = jvmargs == null ? new String[0] : jvmargs;
        _extraAppArgs = appargs == null ? new String[0] : appargs;
    }

    /** Reads getdown.txt from the app dir. */
    public UpdateInterface init(boolean checkPlatform) throws IOException {
        Map<String, Object> cdata = ConfigUtil.parseConfig(new File(_appdir, CONFIG_FILE), checkPlatform);
        String appbase = (String) cdata.get("appbase");
        if (appbase == null) {
            throw new IOException("No appbase in " + new File(_appdir, CONFIG_FILE));
        }
        _appbase = appbase.replaceAll("/*$", "");
        _class = (String) cdata.get("class");
        _jvmargs = values(cdata, "jvmarg");
        _optimumJvmargs = values(cdata, "optimum_jvmarg");
        _appargs = values(cdata, "apparg");
        _codes = new ArrayList<>();
        _resources = new ArrayList<>();
        for (String path : values(cdata, "code")) {
            _codes.add(createResource(path));
        }
        _resources.addAll(_codes);
        for (String path : values(cdata, "resource")) {
            _resources.add(createResource(path));
        }

        UpdateInterface ifc = new UpdateInterface();
        ifc.name = (String) cdata.get("ui.name");
        ifc.iconImages = cdata.containsKey("ui.icon") ? values(cdata, "ui.icon") : null;
        ifc.hideDecorations = Boolean.parseBoolean((String) cdata.get("ui.hide_decorations"));
        ifc.installError = (String) cdata.get("ui.install_error");
        ifc.patchNotesUrl = (String) cdata.get("ui.patch_notes_url");
        return ifc;
    }

    public File getAppdir() {
        return _appdir;
    }

    /** Fetches getdown.txt and digest2.txt from the appbase into the app dir. */
    public void updateMetadata() throws IOException {
        // This stub only fetches the two files and checks no signature. Getdown also checks the
        // digest's signature against the signers when any are given.
        for (String name : new String[] {CONFIG_FILE, DIGEST_FILE}) {
            download(createResource(name));
        }
    }

    /** Fetches one file from the appbase; the default Authenticator answers a password request. */
    public void download(Resource resource) throws IOException {
        FileUtils.copyURLToFile(resource.getRemote(), resource.getLocal(), 30_000, 30_000);
    }

    /**
     * Checks the code and resource files against digest2.txt.
     *
     * @return the files that are missing or differ, null when all match.
     */
    public List<Resource> verifyResources(ProgressObserver obs, int[] alreadyValid, Set<Resource> unpacked)
            throws InterruptedException {
        Map<String, Object> digests = Collections.emptyMap();
        try {
            digests = ConfigUtil.parseConfig(new File(_appdir, DIGEST_FILE), false);
        } catch (IOException e) {
            // no digests: nothing verifies
        }
        List<Resource> failures = new ArrayList<>();
        int done = 0;
        for (Resource resource : _resources) {
            if (Thread.interrupted()) {
                throw new InterruptedException("Verification interrupted");
            }
            Object expected = digests.get(resource.getPath());
            if (expected != null && expected.equals(digest(resource.getLocal()))) {
                if (alreadyValid != null) {
                    alreadyValid[0]++;
                }
            } else {
                failures.add(resource);
            }
            obs.progress(++done * 100 / _resources.size());
        }
        return failures.isEmpty() ? null : failures;
    }

    public boolean hasOptimumJvmArgs() {
        return !_optimumJvmargs.isEmpty();
    }

    /** Starts the application in a new JVM, in the app dir. */
    public Process createProcess(boolean optimum) throws IOException {
        List<String> cmd = new ArrayList<>();
        // This stub always launches the java of the running JVM. Getdown can use a JVM installed
        // in the app dir instead.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(_jvmargs);
        if (optimum) {
            cmd.addAll(_optimumJvmargs);
        }
        cmd.addAll(Arrays.asList(_extraJvmArgs));
        StringBuilder classpath = new StringBuilder();
        for (Resource code : _codes) {
            classpath.append(classpath.length() == 0 ? "" : File.pathSeparator).append(code.getLocal());
        }
        cmd.add("-classpath");
        cmd.add(classpath.toString());
        cmd.add(_class);
        cmd.addAll(_appargs);
        cmd.addAll(Arrays.asList(_extraAppArgs));
        return new ProcessBuilder(cmd).directory(_appdir).inheritIO().start();
    }

    /** Runs the application's main class in this JVM, its -D arguments set as system properties. */
    public void invokeDirect(JApplet applet) throws Exception {
        for (String arg : _extraJvmArgs) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("-D") && eq > 2) {
                System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
            }
        }
        URL[] urls = new URL[_codes.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = _codes.get(i).getLocal().toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        Method main = loader.loadClass(_class).getMethod("main", String[].class);
        List<String> args = new ArrayList<>(_appargs);
        args.addAll(Arrays.asList(_extraAppArgs));
        main.invoke(null, (Object) args.toArray(new String[0]));
    }

    /** Takes the exclusive lock on gettingdown.lock in the app dir. */
    public boolean lockForUpdates() {
        try {
            _lockChannel = FileChannel.open(new File(_appdir, LOCK_FILE).toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
            _lock = _lockChannel.tryLock();
        } catch (IOException e) {
            _lock = null;
        }
        return _lock != null;
    }

    public void releaseLock() {
        try {
            if (_lock != null) {
                _lock.release();
            }
            if (_lockChannel != null) {
                _lockChannel.close();
            }
        } catch (IOException e) {
            // the lock goes with the channel
        }
        _lock = null;
        _lockChannel = null;
    }

    private Resource createResource(String path) throws IOException {
        return new Resource(path, new File(_appdir, path), new URL(_appbase + "/" + path));
    }

    private static List<String> values(Map<String, Object> cdata, String key) {
        String[] values = ConfigUtil.getMultiValue(cdata, key);
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    private static String digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private final File _appdir;
    private final String[] _extraJvmArgs;
    private final String[] _extraAppArgs;
    private String _appbase;
    private String _class;
    private List<String> _jvmargs;
    private List<String> _optimumJvmargs;
    private List<String> _appargs;
    private List<Resource> _codes;
    private List<Resource> _resources;
    private FileChannel _lockChannel;
    private FileLock _lock;
}
