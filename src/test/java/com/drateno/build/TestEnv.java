/*
 * Static helpers shared by the tests. startStandIns launches two local Java servers from stubs/
 * once per JVM and blocks until each one accepts connections. cleanTemp and copySample reset the
 * work folders. openView, find and inDialog build the Swing window and search its component tree.
 * The ports come from the package_api_prd and endpoint_prd environment variables, which must hold
 * URLs with explicit ports, and waitFor is the polling loop that start and the tests use.
 */
package com.drateno.build;

import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.view.MainBuilderView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shared test setup: the stand-in servers from stubs/ (started once, on the ports the pom's
 * settings name), copies of the sample project, and lookups in the real window.
 */
public final class TestEnv {

    /**
     * The OSS stand-in serves this copy of stubs/oss, so tests may add objects to it.
     */
    public static final String OSS_ROOT = "target/test-oss";

    /**
     * Guarded by the synchronized startStandIns, so several test classes calling it still start
     * the servers only once per JVM.
     */
    private static boolean started;

    public static synchronized void startStandIns() throws Exception {
        if (started) {
            return;
        }
        // Runs the server source file as a single-file Java program with the test class path, so
        // it can use the project's libraries; the arguments are the source, its JSON data and,
        // added last by start, the port.
        start(port("package_api_prd"), "-cp", System.getProperty("java.class.path"), "stubs/PackageApiStub.java", "stubs/package-api.json");
        // The served folder is rebuilt from stubs/oss on every start, so objects added by an
        // earlier run are gone.
        FileUtils.deleteFile(new File(OSS_ROOT));
        FileUtils.copyDirectory("stubs/oss", OSS_ROOT, true);
        // Started after the copy, so the server serves the fresh folder.
        start(port("endpoint_prd"), "stubs/OssStub.java", OSS_ROOT);
        started = true;
    }

    private static int port(String setting) {
        // URI.create throws on the null that getenv returns for an unset variable, and getPort is
        // -1 when the URL has no port.
        return URI.create(System.getenv(setting)).getPort();
    }

    private static void start(int port, String... args) throws Exception {
        // Uses the java binary of the running JVM; the port always comes last in the command.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(args));
        cmd.add(String.valueOf(port));
        // Output and errors of both servers are merged and appended to one log file.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-ins.log"))).start();
        // Nothing else stops the child process, so it is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until a TCP connection to the port succeeds, for at most waitFor's 60 seconds.
        waitFor(() -> {
            try (Socket ignored = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, "stand-in on port " + port);
    }

    /**
     * Empties the builder's Temp/ work folder.
     */
    public static void cleanTemp() {
        FileUtils.deleteFile(new File(YConstants.getTempRoot()));
    }

    /**
     * A fresh copy of stubs/sample-game at target/test-work/<name>/sample-game.
     */
    public static File copySample(String name) {
        // Deleting dir first means repeated calls with the same name always start from the
        // unchanged sample.
        File dir = new File("target/test-work/" + name);
        FileUtils.deleteFile(dir);
        File game = new File(dir, "sample-game");
        FileUtils.copyDirectory("stubs/sample-game", game.getPath(), true);
        return game.getAbsoluteFile();
    }

    public static MainBuilderView openView() throws Exception {
        MainBuilderView[] view = new MainBuilderView[1];
        // The window is built and shown on the event thread; the one-element array carries it out
        // of the lambda, and invokeAndWait returns only after show has run.
        SwingUtilities.invokeAndWait(() -> {
            view[0] = new MainBuilderView();
            view[0].show();
        });
        return view[0];
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first search: a match that is itself a Container is both added and searched, so
        // results come in tree order, which the index lookups such as get(0) and get(1) rely on.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * The first component of that type in a dialog on screen, or null.
     */
    public static <T extends Component> T inDialog(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Only showing dialogs count, so a dialog disposed by an earlier test is skipped; the
            // tree is searched twice, once to test and once to take the first hit.
            if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, type).isEmpty()) {
                return find((JDialog) w, type).get(0);
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // The condition is polled every 100 ms against a 60-second deadline; a condition that is
        // already true returns at once, without sleeping.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
