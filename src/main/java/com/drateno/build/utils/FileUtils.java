package com.drateno.build.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

/**
 * File helpers for the builder. Text is read and written as UTF-8. Missing files are logged, not
 * thrown.
 */
public class FileUtils {

    public enum DialogType {
        DialogType_Directory
    }

    /**
     * The work folder used when YConstants.debug is false. finalHandle empties it, so it is a
     * folder of its own, never the one that holds the program.
     */
    public static String getProjectRoot() {
        return System.getProperty("user.home") + File.separator + ".localbuilder" + File.separator;
    }

    /**
     * The chosen path, or null when the dialog is cancelled.
     */
    public static String showOpenDialog(String startPath, DialogType type) {
        JFileChooser chooser = new JFileChooser(startPath);
        if (type == DialogType.DialogType_Directory) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile().getAbsolutePath();
    }

    /**
     * Copies the folder's contents into dest. False when src is null or missing.
     */
    public static boolean copyDirectory(String src, String dest, boolean overwrite) {
        if (src == null || !new File(src).isDirectory()) {
            YLog.e("目录不存在:" + src);
            return false;
        }
        Path from = new File(src).toPath();
        Path to = new File(dest).toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (overwrite || !Files.exists(target)) {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            YLog.e(e);
            return false;
        }
    }

    public static void copyFile(String src, String dest, boolean overwrite) {
        File from = new File(src);
        File to = new File(dest);
        if (!from.isFile()) {
            YLog.e("文件不存在:" + src);
            return;
        }
        if (to.exists() && !overwrite) {
            return;
        }
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            YLog.e(e);
        }
    }

    /**
     * Replaces every match in the file. With insertBelow the match stays and the text goes on a
     * new line right after it. With textIsFile the text is the contents of the file at that path.
     * With regex the match is a pattern; the text is always taken literally.
     */
    public static void replaceFile(String file, String match, String text, boolean insertBelow, boolean textIsFile, boolean regex) {
        if (!new File(file).isFile()) {
            YLog.e("文件不存在:" + file);
            return;
        }
        String replacement = Matcher.quoteReplacement(textIsFile ? loadFile(text) : text);
        if (insertBelow) {
            replacement = "$0\n" + replacement;
        }
        String content = loadFile(file);
        String updated = content.replaceAll(regex ? match : Pattern.quote(match), replacement);
        if (!updated.equals(content)) {
            writeFile(file, updated);
        }
    }

    public static void writeBelow(String file, String marker, String text) {
        replaceFile(file, marker, text, true, false, false);
    }

    public static String loadFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            YLog.e("读取失败:" + path);
            return "";
        }
    }

    private static void writeFile(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            YLog.e(e);
        }
    }

    public static boolean findStringInFile(String path, String text) {
        return new File(path).isFile() && loadFile(path).contains(text);
    }

    public static void appendFile(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            YLog.e(e);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            cleanDir(file);
        }
        file.delete();
    }

    /**
     * Empties the folder and keeps it.
     */
    public static void cleanDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
    }

    /**
     * Deletes everything in dir except the entries with these names.
     */
    public static void deleteExceptFilterFile(String dir, String... names) {
        List<String> keep = Arrays.asList(names);
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!keep.contains(f.getName())) {
                    deleteFile(f);
                }
            }
        }
    }

    /**
     * Deletes the entries in dir whose names start with prefix.
     */
    public static void deleteFilterFile(String dir, String prefix) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix)) {
                    deleteFile(f);
                }
            }
        }
    }

    /**
     * Drops every line that contains text.
     */
    public static void deleteExistLine(String file, String text) {
        replaceFile(file, "(?m)^[^\n]*" + Pattern.quote(text) + "[^\n]*\n?", "", false, false, true);
    }
}
