/*
 * Runs on its own thread and reads one stream of a child process until end of file, normally when
 * the process exits. Each line goes to YLog.d prefixed with type and '>', so type OUT and the line
 * done print OUT>done.
 */
package com.drateno.build.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取子进程的输出流并逐行打印，避免管道写满阻塞进程。
 */
public class StreamGobbler extends Thread {

    private final InputStream is;
    private final String type;

    public StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
    }

    @Override
    public void run() {
        // No charset is given, so lines are decoded with the platform default.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                YLog.d(type + ">" + line);
            }
        } catch (IOException e) {
            YLog.e(e);
        }
    }
}
