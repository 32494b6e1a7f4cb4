// Stand-in for Getdown 1.6: only the members the Caldador Launcher calls.
package com.threerings.getdown.launcher;

import com.threerings.getdown.Log;

import java.io.File;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/** Makes a Getdown from command line arguments. */
public class GetdownApp {

    /** Creates the Getdown that make returns. */
    public interface GetdownFactory {
        Getdown create(File appDir, String appId, List<Certificate> crts, String[] jvmargs, String[] appArgs);
    }

    /** Called with an exit code, instead of System.exit, when make cannot go on. */
    public static void setExitHandler(IntConsumer handler) {
        _exitHandler = handler;
    }

    /**
     * @param argv the app dir, the app id (blank for none), then the application's arguments.
     * @return the factory's Getdown, not started.
     */
    public static Getdown make(GetdownFactory factory, String[] jvmargs, String[] argv) {
        File appDir = new File(argv.length > 0 ? argv[0] : "");
        if (!appDir.isDirectory()) {
            Log.log.warning("Invalid app dir", "appdir", appDir);
            _exitHandler.accept(-1);
            return null;
        }
        String appId = argv.length > 1 && !argv[1].trim().isEmpty() ? argv[1] : null;
        String[] appArgs = argv.length > 2 ? Arrays.copyOfRange(argv, 2, argv.length) : new String[0];
        return factory.create(appDir, appId, null, jvmargs, appArgs);
    }

    private static IntConsumer _exitHandler = System::exit;
}
