/*
 * Reads and writes single keys in .properties files as UTF-8. Every call goes through read, which
 * loads the whole file into a new Properties object, so nothing is cached. set changes one key and
 * then rewrites the whole file from that object. loadConfig and setConfig are load and set aimed
 * at the path YConstants.getEditorConfig returns.
 */
package com.drateno.build.utils;

import com.drateno.build.constants.YConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads and writes .properties files as UTF-8, since game names may be Chinese. loadConfig and
 * setConfig work on the builder's own settings file.
 */
public class PropertiesLoader {

    public static String loadConfig(String key) {
        return load(YConstants.getEditorConfig(), key);
    }

    public static void setConfig(String key, String value) {
        set(YConstants.getEditorConfig(), key, value);
    }

    /**
     * Null when the file or the key is absent.
     */
    public static String load(String file, String key) {
        // Each call reads the file again, so a value written by set is visible to the next load.
        return read(new File(file)).getProperty(key);
    }

    public static void set(String file, String key, String value) {
        File f = new File(file);
        Properties p = read(f);
        // A null value is stored as an empty string, because Properties, being a Hashtable, cannot
        // hold null.
        p.setProperty(key, value == null ? "" : value);
        // getParentFile is null for a bare name such as config.properties, and then there is no
        // folder to create.
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        // The file is rewritten from p, so other keys survive only because read loaded them first;
        // store also writes a date comment line, and a write failure is only logged, so the caller
        // is not told.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            p.store(w, null);
        } catch (IOException e) {
            YLog.e(e);
        }
    }

    private static Properties read(File f) {
        Properties p = new Properties();
        // A missing path or a folder gives an empty Properties, not an error; a read failure is
        // only logged, and p is returned anyway.
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                YLog.e(e);
            }
        }
        return p;
    }
}
