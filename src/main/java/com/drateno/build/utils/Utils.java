/*
 * Static helpers for a timestamp string and for telling Windows apart from every other system.
 */
package com.drateno.build.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public enum SystemEnv {
        ENV_WINDOWS, ENV_MAC
    }

    /**
     * apk 文件名里的时间戳，例如 20260801153000。
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Windows 走 bat，其余系统（macOS、Linux）都走 sh。
     */
    public static SystemEnv checkRunEnv() {
        String os = System.getProperty("os.name", "");
        // Any os.name that does not start with windows, ignoring case, maps to ENV_MAC, and an
        // unset property falls back to "" and so also gives ENV_MAC.
        return os.toLowerCase().startsWith("windows") ? SystemEnv.ENV_WINDOWS : SystemEnv.ENV_MAC;
    }
}
