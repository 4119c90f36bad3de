// Stand-in for Chaquopy's com.chaquo.python.PyException (Chaquopy can't load under Robolectric).
// A Python exception reaches the Java caller as this; the message is "Type: text" of the Python exception.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) { super(message); }
    public PyException(String message, Throwable cause) { super(message, cause); }
}
