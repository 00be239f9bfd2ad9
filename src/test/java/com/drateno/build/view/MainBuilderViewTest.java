/*
 * Drives the real window against the local servers. Each test empties Temp, may save a project
 * path and version code first, and then opens the window with TestEnv.openView. Components are
 * found by tree order: list 0 holds the channels not chosen, list 1 the chosen ones, text field 0
 * the project path, text field 1 the version code, and the first text area the game info. The
 * window is closed through exit after any test that opened one.
 */
package com.drateno.build.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drateno.build.TestEnv;
import com.drateno.build.constants.ConfigKey;
import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.PropertiesLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window's jobs, through the real MainBuilderView and the stand-in servers.
 */
class MainBuilderViewTest {

    /**
     * Rows the free list must show for the sample game, each a name followed by the publish code
     * in parentheses, in this order.
     */
    private static final List<String> DEMO_CHANNELS = List.of("360(qihoo)", "GooglePlay(GooglePlay)", "华为(HW)", "小米(XIAOMI)");

    private MainBuilderView view;

    @BeforeAll
    static void standIns() throws Exception {
        TestEnv.startStandIns();
    }

    @BeforeEach
    void cleanTemp() {
        TestEnv.cleanTemp();
    }

    @AfterEach
    void close() throws Exception {
        // Null when the test failed before the window opened, since JUnit makes a new instance for
        // each test.
        if (view != null) {
            SwingUtilities.invokeAndWait(view::exit);
        }
    }

    @Test
    void withoutProjectPathOpensWithEmptyLists() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // System.err is captured while the window opens, to catch the message about the missing
        // path.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            view = TestEnv.openView();
        } finally {
            System.setErr(old);
        }
        assertEquals("LocalBuilder", view.getFrame().getTitle());
        assertEquals(List.of(), items(0));
        assertEquals(List.of(), items(1));
        assertEquals("", info());
        // The window still opens, with empty lists and info, and reports 项目地址未配置 on standard
        // error.
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("项目地址未配置"));
    }

    @Test
    void startWithSavedProjectShowsGameInfoAndSortedChannels() throws Exception {
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, TestEnv.copySample("view-start").getPath());
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_VERSION_CODE, "77");
        view = TestEnv.openView();
        // Opening copies the project into the raw game folder under Temp, so launcher/build.gradle
        // appears there.
        assertTrue(new File(YConstants.getGameRawDir(), "launcher/build.gradle").isFile());
        // Info lines come from the sample's config, from the main activity and from the version
        // code 77 saved above, each ending in a newline.
        assertEquals("游戏GameKey:demo_game_key\nSuitSDK版本:4.2.0\n游戏主Activity:com.unity3d.player.UnityPlayerActivity\n"
                + "打包游戏版本名:1.2.0\n打包游戏版本号:77\n", info());
        assertEquals(DEMO_CHANNELS, items(0));
    }

    @Test
    void pickingAnotherProjectSavesItAndReloadsFromIt() throws Exception {
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, TestEnv.copySample("view-first").getPath());
        view = TestEnv.openView();
        File second = TestEnv.copySample("view-second");
        // The second project's config is edited before it is picked, so the new game_key and SDK
        // version in the info prove the reload read from it.
        String prop = second + "/unityLibrary/Yodo1Suit.androidlib/res/raw/drateno_games_config.properties";
        PropertiesLoader.set(prop, "game_key", "puzzle_game_key");
        PropertiesLoader.set(prop, "Yodo1SDKVersion", "5.0.0");

        // invokeLater, because the chooser dialog holds the event task that opened it until a
        // choice is made.
        SwingUtilities.invokeLater(button("..")::doClick);
        JFileChooser[] chooser = new JFileChooser[1];
        TestEnv.waitFor(() -> (chooser[0] = TestEnv.inDialog(JFileChooser.class)) != null, "the folder chooser");
        SwingUtilities.invokeAndWait(() -> {
            // Selecting and approving on the event thread closes the chooser, just as a user's
            // pick would.
            chooser[0].setSelectedFile(second);
            chooser[0].approveSelection();
        });
        // The reload finishes later, and the new game key appearing in the info marks its end.
        TestEnv.waitFor(() -> info().contains("puzzle_game_key"), "the reload");

        // The picked folder is saved as the project path and shown in the first text field.
        assertEquals(second.getPath(), PropertiesLoader.loadConfig(ConfigKey.Builder.KEY_PROJECT_PATH));
        assertEquals(second.getPath(), TestEnv.find(view.getFrame(), JTextField.class).get(0).getText());
        assertTrue(info().contains("SuitSDK版本:5.0.0"), info());
        // The channel list follows the game key: puzzle_game_key yields only these two rows.
        assertEquals(List.of("OPPO(OPPO)", "哔哩哔哩(bilibili)"), items(0));
    }

    @Test
    void saveStoresVersionCodeAndShowsIt() throws Exception {
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, TestEnv.copySample("view-save").getPath());
        view = TestEnv.openView();
        SwingUtilities.invokeAndWait(() -> {
            // One channel is moved to the chosen list and selected there, and the version field
            // gets 345 before save.
            list(0).setSelectedIndex(0);
            button(">>").doClick();
            list(1).setSelectedIndex(0);
            TestEnv.find(view.getFrame(), JTextField.class).get(1).setText("345");
            button("save").doClick();
        });
        // save writes the code under builder_version_code in the builder_config.properties file in
        // Temp.
        assertEquals("345", PropertiesLoader.load(YConstants.getTempRoot() + "builder_config.properties", "builder_version_code"));
        assertTrue(info().endsWith("打包游戏版本号:345\n"), info());
        // The reload empties the chosen list, and the list shows it.
        assertEquals(DEMO_CHANNELS, items(0));
        assertTrue(list(1).isSelectionEmpty());
    }

    @Test
    void channelButtonsMoveTheSelectedOrAllChannels() throws Exception {
        PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, TestEnv.copySample("view-move").getPath());
        view = TestEnv.openView();
        // With nothing selected, >> moves nothing.
        SwingUtilities.invokeAndWait(button(">>")::doClick);
        assertEquals(DEMO_CHANNELS, items(0));
        assertEquals(List.of(), items(1));

        SwingUtilities.invokeAndWait(() -> {
            // 华为(HW) at index 2 moves first, after which 360(qihoo) is at index 0; the final <<
            // moves nothing because nothing is selected in the chosen list.
            list(0).setSelectedIndex(2);
            button(">>").doClick();
            list(0).setSelectedIndex(0);
            button(">>").doClick();
            button("<<").doClick();
        });
        // Chosen rows keep the free list's order, not click order: 360(qihoo) was moved second but
        // comes first.
        assertEquals(List.of("360(qihoo)", "华为(HW)"), items(1));
        assertEquals(List.of("GooglePlay(GooglePlay)", "小米(XIAOMI)"), items(0));
        // The moved row's selection does not pass to the row that took its place.
        assertTrue(list(0).isSelectionEmpty());

        SwingUtilities.invokeAndWait(() -> {
            // Index 1 of the chosen list is 华为(HW), and it returns to its old place between
            // GooglePlay and 小米.
            list(1).setSelectedIndex(1);
            button("<<").doClick();
        });
        assertEquals(List.of("360(qihoo)"), items(1));
        assertEquals(List.of("GooglePlay(GooglePlay)", "华为(HW)", "小米(XIAOMI)"), items(0));
        assertTrue(list(1).isSelectionEmpty());

        // 全选 moves every remaining row to the chosen side, and 全不选 below moves them all back in
        // the original order.
        SwingUtilities.invokeAndWait(button("全选")::doClick);
        assertEquals(List.of(), items(0));
        assertEquals(4, items(1).size());

        SwingUtilities.invokeAndWait(button("全不选")::doClick);
        assertEquals(DEMO_CHANNELS, items(0));
        assertEquals(List.of(), items(1));
    }

    private JButton button(String text) {
        return TestEnv.find(view.getFrame(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private JList<?> list(int index) {
        // Tree order puts the free list at index 0 and the chosen list at index 1.
        return TestEnv.find(view.getFrame(), JList.class).get(index);
    }

    private List<String> items(int index) {
        // Rows are turned into text with toString, the form that is compared against
        // DEMO_CHANNELS.
        ListModel<?> model = list(index).getModel();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            items.add(model.getElementAt(i).toString());
        }
        return items;
    }

    private String info() {
        return TestEnv.find(view.getFrame(), JTextArea.class).get(0).getText();
    }
}
