// Stand-in for Chaquopy's com.chaquo.python.Python. start() launches `python3` (system property
// chaquopy.python) running stubs/python/chaquopy_host.py (chaquopy.host) with the project's Python
// folders on sys.path: chaquopy.path (path-separated) or else src/main/python, relative to the
// working directory. The child inherits the JVM's environment, plus NAME=value for every system
// property chaquopy.env.NAME.
package com.chaquo.python;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Python {
    /** What Python.start takes; AndroidPlatform is one. */
    public abstract static class Platform {}

    private static Python instance;
    private final Bridge bridge;

    private Python(Bridge bridge) { this.bridge = bridge; }

    public static synchronized boolean isStarted() { return instance != null; }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        File host = new File(System.getProperty("chaquopy.host", "stubs/python/chaquopy_host.py"));
        if (!host.isFile()) throw new IllegalStateException("Chaquopy stand-in host not found: " + host.getAbsolutePath());
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("chaquopy.python", "python3"));
        cmd.add("-u");
        cmd.add(host.getAbsolutePath());
        for (String p : System.getProperty("chaquopy.path", "src/main/python").split(File.pathSeparator))
            if (!p.isEmpty()) cmd.add(new File(p).getAbsolutePath());
        try {
            instance = new Python(new Bridge(cmd));
        } catch (IOException e) {
            throw new PyException("cannot start Python: " + e, e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports the module (Python's import lock makes concurrent first imports safe). */
    public PyObject getModule(String name) { return bridge.importModule(name); }
}
