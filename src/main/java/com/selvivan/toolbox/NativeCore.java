/*
 * Loads the selvivan_core native library when the class initialises and exposes package
 * verification and PNG encoding from it.
 */
package com.selvivan.toolbox;

import android.content.Context;

import java.io.IOException;

// 本机原生接口（C++ PNG 编码与安装包校验）
abstract class NativeCore {
    static {
        System.loadLibrary("selvivan_core");
    }

    // 原生安装包校验
    public static native boolean verifyPackage(Context context);

    // 应用上下文，供原生处理鉴权使用
    public static volatile Context appContext;

    // 要求已设置上下文，并校验本机授权
    public static void authorizeNative() throws IOException {
        // Read once, so the check and the license call see the same volatile value; if it is
        // unset, an IOException is thrown.
        Context context = appContext;
        if (context == null) {
            throw new IOException("Native processing requires a valid local license");
        }
        LicenseManager.ensureLicenseValid(context);
    }

    // C++ PNG 编码，输入为像素数组与宽高，返回编码后的字节
    public static native byte[] encodePng(int[] argbPixels, int width, int height);
}
