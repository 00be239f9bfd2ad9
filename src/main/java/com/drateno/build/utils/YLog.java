/*
 * Thin static wrappers over System.out and System.err; e(Throwable) uses printStackTrace, which
 * also writes to standard error.
 */
package com.drateno.build.utils;

/**
 * 控制台日志。d 写标准输出，e 写标准错误。
 */
public class YLog {

    public static void d(String msg) {
        System.out.println(msg);
    }

    public static void e(String msg) {
        System.err.println(msg);
    }

    public static void e(Throwable e) {
        e.printStackTrace();
    }
}
