/*
 * Lets the window draw behind the system bars instead of being inset by them.
 */
package com.selvivan.toolbox;

import android.view.Window;

public abstract class WindowInsetsHelper {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

}
