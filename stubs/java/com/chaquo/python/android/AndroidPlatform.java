// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: it only holds the Context;
// the Python child process is set up by com.chaquo.python.Python.start (see stubs/java/com/chaquo/python/Bridge.java).
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    private final Context context;

    public AndroidPlatform(Context context) { this.context = context; }
}
