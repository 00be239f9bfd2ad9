/*
 * Runs the packaging job end to end. Before each test, Temp is emptied, a fresh copy of the sample
 * game is made, and its path and version code 121 are saved in the builder settings. Then the real
 * window opens and reads them. The main test clicks through the window and inspects the two apk
 * files that appear in a DemoGame folder beside the project. The others cover the no-channel
 * error, a failing channel and the paged resource download, and each test closes the window
 * through exit afterwards.
 */
package com.drateno.build.builder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.TestEnv;
import com.drateno.build.constants.ConfigKey;
import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.GamePublishVersion;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.net.LocalPackApi;
import com.drateno.build.net.UrlConstant;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;
import com.drateno.build.view.MainBuilderView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The 打包 job, from the window through the stand-in servers and the stand-in gradlew.
 */
class BuilderUtilsTest {

    private MainBuilderView view;
    /**
     * Absolute path of this test's sample copy; its parent folder is where the apk folder is
     * expected.
     */
    private File game;

    @BeforeAll
    static void standIns() throws Exception {
        TestEnv.startStandIns();
    }

    @BeforeEach
    void openProject() throws Exception {
        TestEnv.cleanTemp();
        game = TestEnv.copySample("build");
        // Saved before openView because the window loads the project from these settings when it
        // opens.
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, game.getPath());
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_VERSION_CODE, "121");
        view = TestEnv.openView();
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(view::exit);
    }

    @Test
    void buildsEachChosenChannelIntoAnApkBesideTheProject() throws Exception {
        // The first JList in tree order holds the channels not yet chosen.
        JList<?> free = TestEnv.find(view.getFrame(), JList.class).get(0);
        // All clicks run in one event-thread task: index 2 is 华为(HW), and after that row moves,
        // index 0 is 360(qihoo), which matches the two apk suffixes checked below.
        SwingUtilities.invokeAndWait(() -> {
            free.setSelectedIndex(2);
            button(">>").doClick();
            free.setSelectedIndex(0);
            button(">>").doClick();
            button("打包").doClick();
        });
        // The click returns before the build ends, so this polls until the build button is enabled
        // again.
        TestEnv.waitFor(() -> MainBuilderView.btn_build.isEnabled(), "the build to end");
        // Afterwards Temp must hold only the settings file and the game folder, so any per-channel
        // work folders must have been removed.
        assertEquals(Set.of("builder_config.properties", "game"), Set.of(new File(YConstants.getTempRoot()).list()));

        // One apk per chosen channel, told apart by the channel-name suffix of the file name.
        File[] apks = new File(game.getParentFile(), "DemoGame").listFiles();
        assertEquals(2, apks.length);
        try (ZipFile hw = apk(apks, "-华为.apk"); ZipFile qihoo = apk(apks, "-360.apk")) {
            Properties config = new Properties();
            // Entries are looked up by project-relative path, so each apk is expected to contain
            // the project's own files.
            config.load(new InputStreamReader(hw.getInputStream(hw.getEntry(
                    "unityLibrary/Yodo1Suit.androidlib/res/raw/drateno_games_config.properties")), StandardCharsets.UTF_8));
            // Checks the HW values merged into the game config: publish and DMP channel codes,
            // package name, ids and the SDK and analytics lists.
            assertEquals("HW", config.get("CHANNEL_CODE_PUBLISH"));
            assertEquals("hw_dmp", config.get("CHANNEL_CODE_DMP"));
            assertEquals("com.drateno.demo.huawei", config.get("channelPackageName"));
            assertEquals("10086", config.get("hw_app_id"));
            assertEquals("900", config.get("hw_cp_id"));
            assertEquals("Drateno,HW", config.get("sdk_code"));
            assertEquals("ThinkingData,UMeng", config.get("analytics_code"));

            assertTrue(text(hw, "launcher/src/main/assets/drateno_payinfo.xml").contains("fidHW=\"com.drateno.demo.hw.d60\""));
            // Checks the icon's width of 192 and the colour of one pixel near its top-right
            // corner, at x 160, y 15.
            BufferedImage icon = ImageIO.read(hw.getInputStream(hw.getEntry("launcher/src/main/res/mipmap-xxxhdpi/app_icon.png")));
            assertEquals(192, icon.getWidth());
            assertEquals(new Color(211, 47, 47), new Color(icon.getRGB(160, 15)));
            assertEquals(72, ImageIO.read(hw.getInputStream(hw.getEntry("launcher/src/main/res/drawable-hdpi/app_icon_round.png"))).getWidth());

            String root = text(hw, "build.gradle");
            // Each marker comment stays in place with the added line directly below it, the
            // insert-below behaviour that FileUtilsTest checks for replaceFile.
            assertTrue(root.contains("//drateno_build_librarys\nclasspath 'com.huawei.agconnect:agcp:1.8.0.300'"), root);
            assertTrue(root.contains("classpath 'com.android.tools.build:gradle:4.1.3'"), root);
            String app = text(hw, "launcher/build.gradle");
            assertTrue(app.contains("//drateno_import_plugin\napply plugin: 'com.huawei.agconnect'"), app);
            // versionCode 121 is the value saved in openProject.
            assertTrue(app.contains("applicationId 'com.drateno.demo.huawei'") && app.contains("versionCode 121")
                    && app.contains("compileSdkVersion 30") && app.contains("minSdkVersion 23"), app);
            assertFalse(app.contains("unityStreamingAssets.tokenize"), app);
            assertTrue(text(hw, "gradle.properties").contains("android.useAndroidX=true"));
            assertTrue(text(hw, "unityLibrary/src/main/AndroidManifest.xml").contains("android:screenOrientation=\"sensorLandscape\""));
            // Exact content, trailing newline included, of a per-channel file in the Unity library
            // assets.
            assertEquals("channel=HW\napp_id=10086\nsdk=4.2.0\n", text(hw, "unityLibrary/src/main/assets/hw_config.txt"));

            assertTrue(text(qihoo, "unityLibrary/src/main/AndroidManifest.xml").contains("android:value=\"63235806706a51c125c0582a73e7b3a8\""));
        }
    }

    @Test
    void withNoChannelChosenTheErrorSaysSoAndNothingIsTouched() throws Exception {
        // Snapshot of the main game's app gradle, compared after the error to show that nothing
        // was edited.
        String gradle = FileUtils.loadFile(YConstants.getGameAppGradle());
        // invokeLater, not invokeAndWait, because the click opens a dialog that could hold the
        // event task until it is closed.
        SwingUtilities.invokeLater(button("打包")::doClick);
        JOptionPane[] pane = new JOptionPane[1];
        // The assignment inside the lambda keeps the found pane for the checks below.
        TestEnv.waitFor(() -> (pane[0] = TestEnv.inDialog(JOptionPane.class)) != null, "the error dialog");
        assertEquals("没有选择打包渠道。", pane[0].getMessage());
        assertTrue(MainBuilderView.btn_build.isEnabled());
        // Disposing the dialog's window means inDialog will not find it on screen in later tests.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane[0]).dispose());

        assertEquals(gradle, FileUtils.loadFile(YConstants.getGameAppGradle()));
        assertTrue(new File(YConstants.getGameUnityDir(), "src/main/assets/level1.txt.meta").isFile());
        assertEquals(Set.of("builder_config.properties", "game"), Set.of(new File(YConstants.getTempRoot()).list()));
    }

    @Test
    void aChannelThatFailsIsPrintedAndTheButtonComesBack() throws Exception {
        // Fetches the publish config for demo_game_key from the local package API server and
        // parses it with fastjson, so only the channel list passed to build is made up.
        GamePublishVersion publishes = JSONObject.parseObject(LocalPackApi.getInstance().httpToGet(
                UrlConstant.getPublishConfig(), Map.of("appkey", "demo_game_key")), GamePublishVersion.class);
        // A channel with only the publish code unknown set.
        PublishChannelEntry unknown = new PublishChannelEntry();
        unknown.setPublish_code("unknown");
        // Disabled first, so finding it enabled afterwards shows that the end of the build
        // re-enabled it.
        MainBuilderView.btn_build.setEnabled(false);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // System.err is swapped for a buffer; YLog.e(Throwable) and the default handler for
        // uncaught exceptions both print there.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            BuilderUtils.build(publishes, List.of(unknown));
            // build returns normally, and the failure is reported later as an uncaught exception
            // on another thread, whose report starts with Exception in thread.
            TestEnv.waitFor(() -> err.toString(StandardCharsets.UTF_8).contains("Exception in thread"), "the error");
        } finally {
            // Restored in finally so that a timeout does not leave later tests writing into the
            // buffer.
            System.setErr(old);
        }
        // The captured stack trace must name BuilderUtils.
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("BuilderUtils"));
        assertTrue(MainBuilderView.btn_build.isEnabled());
    }

    @Test
    void resourceDownloadReadsEveryListingPageAndReportsAFileItCannotWrite() throws Exception {
        // The first folder under OSS_ROOT is the bucket name, and the path below it is the object
        // key prefix builder/many/.
        Path remote = Files.createDirectories(Path.of(TestEnv.OSS_ROOT, "bj-ali-package-config-prod/builder/many"));
        // All 120 objects must arrive, so none may be lost between listing pages.
        for (int i = 0; i < 120; i++) {
            Files.writeString(remote.resolve("f" + i + ".txt"), "x");
        }
        File local = new File("target/test-work/many");
        FileUtils.deleteFile(local);
        // The trailing slashes mark both the remote prefix and the local target as folders; true
        // means every file was written.
        assertTrue(OSSManager.getInstance().downFiles("builder/many/", local.getPath() + "/", OSSManager.BUCKET_CONFIG));
        assertEquals(120, local.list().length);

        // A plain file sits where the target folder must go, so writing fails and downFiles
        // reports false instead of throwing.
        File notAFolder = new File("target/test-work/many.txt");
        Files.writeString(notAFolder.toPath(), "");
        assertFalse(OSSManager.getInstance().downFiles("builder/icon/", notAFolder.getPath() + "/", OSSManager.BUCKET_CONFIG));
    }

    private JButton button(String text) {
        // First button whose text matches exactly; orElseThrow fails the test when there is none.
        return TestEnv.find(view.getFrame(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static ZipFile apk(File[] apks, String suffix) throws IOException {
        // Picks the apk by file-name suffix; the caller closes the ZipFile.
        return new ZipFile(Arrays.stream(apks).filter(f -> f.getName().endsWith(suffix)).findFirst().orElseThrow());
    }

    private static String text(ZipFile zip, String entry) throws IOException {
        // Reads the whole entry and decodes it as UTF-8.
        return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
