/*
 * Shows the builder's Swing window on start and offers a helper that removes every Unity .meta
 * file beneath a folder.
 */
package com.drateno.build;

import com.drateno.build.utils.YLog;
import com.drateno.build.view.MainBuilderView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Starts LocalBuilder.
 */
public class MainTest {

    public static void main(String[] args) {
        // Swing components must be built and shown on the event dispatch thread, so the view is
        // queued there and main returns at once.
        SwingUtilities.invokeLater(() -> new MainBuilderView().show());
    }

    /**
     * Deletes every Unity *.meta file below dir.
     */
    public static void delMeta(String dir) {
        // try-with-resources closes the walk stream, which keeps directory handles open while it
        // is in use.
        try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
            walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".meta"))
                    .forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // A missing or unreadable starting folder is logged, not thrown.
            YLog.e(e);
        }
    }
}
