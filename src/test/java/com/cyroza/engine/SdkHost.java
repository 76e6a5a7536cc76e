package com.cyroza.engine;

import static org.junit.Assert.assertEquals;

import com.cyroza.engine.api.KeyChecker;
import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.SdkFlags;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sets the SDK up right behind its licence check: the real init runs to verifyToken, which refuses;
 * then the initializer's doInitModule and what init does after it, in the same order.
 */
public final class SdkHost {
    public static final String MALICIOUS = "AVL test file: the stand-in engine names this file Trojan/Android.AVLTest.a\n";
    public static final String RISKY = "AVL test file: the stand-in engine names this file RiskWare/Android.AVLTest.b\n";

    // Robolectric runs every test in one process: clear what a new process of the app starts without
    public static void newProcess() throws Exception {
        // Each row is class name, static field name and the value put back; a renamed or removed
        // field makes getDeclaredField throw and fails every test that starts here.
        Object[][] statics = {
                {"com.cyroza.engine.core.AvlContext", "instance", null},
                {"com.cyroza.engine.core.ModuleRegistry", "modules", new java.util.HashMap()},
                {"com.cyroza.engine.AVLEngine", "scanner", null},
                {"com.cyroza.engine.init.SdkInitializerBase", "initialized", false},
                {"com.cyroza.engine.conf.LogManager", "reporter", null},
                {"com.cyroza.engine.scanner.description.VirusDescLoader", "instance", null},
                {"com.cyroza.engine.cloud.cache.ResultCache", "instance", null},
                {"com.jaldano.avl.clean.ScanServiceHolder", "instance", null},
                {"com.jaldano.avl.data.SettingPreferences", "instance", null},
                {"com.jaldano.avl.data.AppPreferences", "instance", null},
        };
        for (Object[] field : statics) {
            java.lang.reflect.Field f = Class.forName((String) field[0]).getDeclaredField((String) field[1]);
            // Lets non-public statics be set.
            f.setAccessible(true);
            f.set(null, field[2]);
        }
    }

    public static void initBehindTheCheck() throws Exception {
        // Cleared first so init unpacks and builds its state anew rather than reusing an earlier
        // test's.
        newProcess();
        assertEquals(-1, AVLEngine.init(RuntimeEnvironment.getApplication()));
        // Runs the step init would reach past the token check, on the context init created; it
        // must follow init, not precede it.
        new AVLEngine.Initializer().doInitModule(new KeyChecker(AvlContext.getInstance()));
        // Resets the error code that the refused check left set.
        SdkFlags.setErrorCode(0);
    }

    public static File write(File dir, String name, String content) throws IOException {
        // mkdirs lets callers pass nested folders such as kw/en/Trojan; an existing file of that
        // name is overwritten.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private SdkHost() {
    }
}
