/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge (not the real engine): there is no JS engine,
 * so evalString logs the script and keeps it, with the thread it was given on.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    /** Each script given to evalString, as "thread: script". */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    public static int evalString(String value) {
        String entry = Thread.currentThread().getName() + ": " + value;
        Log.i(TAG, "evalString " + entry);
        scripts.add(entry);
        return 1;
    }
}
