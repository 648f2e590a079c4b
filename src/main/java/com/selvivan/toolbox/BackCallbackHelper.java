/*
 * Registers a back callback on an OnBackInvokedDispatcher at priority 0, the default priority.
 */
package com.selvivan.toolbox;

import android.annotation.SuppressLint;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper { @SuppressLint("WrongConstant") // the first argument is the callback priority, not a bit-flag
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, android.window.OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

}
