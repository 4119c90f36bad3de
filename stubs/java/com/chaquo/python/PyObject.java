// Stand-in for Chaquopy's com.chaquo.python.PyObject: a Python object living in the CPython child
// process run by Bridge. str, int, float, bool and None travel by value; any other object by handle.
// toString() is Python's str() of the object, computed when the object reached Java.
package com.chaquo.python;

public class PyObject {
    private final Bridge bridge;
    final Object wire;      // what Python decodes back to the object: a plain value, or {"p": handle}
    private final String str;

    PyObject(Bridge bridge, Object wire, String str) {
        this.bridge = bridge;
        this.wire = wire;
        this.str = str;
    }

    /** Calls the attribute `name` with positional arguments; a Python exception throws PyException. */
    public PyObject callAttr(String name, Object... args) {
        return bridge.call(wire, name, args == null ? new Object[] {null} : args);
    }

    @Override public String toString() { return str; }
}
