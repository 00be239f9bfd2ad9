/*
 * Shows a Swing window where the user points at an exported Android project, saves a version code,
 * and moves publish channels between an available list and a chosen list before starting a build.
 * getChannelFromNet does the loading: it copies the project into the work folder, rereads the game
 * config cache, asks the server for the publish config by game key, and fills the available list
 * and the info text. It runs once while the window is built and again after the path or version
 * code changes. Two Vectors back the two JLists, and each move edits a Vector and then reinstalls
 * it as list data. The build button passes the fetched config and the chosen Vector to
 * BuilderUtils.build.
 */
package com.drateno.build.view;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.builder.core.BuilderUtils;
import com.drateno.build.constants.ConfigKey;
import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.GamePublishVersion;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.net.LocalPackApi;
import com.drateno.build.net.UrlConstant;
import com.drateno.build.utils.ChannelComparator;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;
import com.drateno.build.utils.YLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MainBuilderView extends View {

    //待处理的打包配置
    private JList<PublishChannelEntry> jlist_chosen;
    //不处理的打包配置
    private JList<PublishChannelEntry> jlist_no_choice;
    /**
     * Each JList is built over one of these Vectors. Moves remove an entry from one Vector and add
     * it to the other, so an entry sits in one Vector at a time; getChannelFromNet empties both
     * and refills only the available one.
     */
    private Vector<PublishChannelEntry> vec_chosen = new Vector<>();
    private Vector<PublishChannelEntry> vec_no_choice = new Vector<>();
    private final ChannelComparator comp = new ChannelComparator();

    /**
     * Only getChannelFromNet sets this. If the fetch in onCreate throws before assigning it, the
     * build button passes null to BuilderUtils.build.
     */
    private GamePublishVersion publishes;
    /**
     * This is disabled when a build starts, and enabled again when the click fails here or when
     * BuilderUtils.finalHandle ends the build.
     */
    public static JButton btn_build;

    private ActionListener buildListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Disabling first blocks a second click while BuilderUtils.build runs. On an exception
            // the button comes back and a dialog with one confirm button shows the exception
            // message.
            try {
                btn_build.setEnabled(false);
                BuilderUtils.build(publishes, vec_chosen);
            } catch (Exception ex) {
                YLog.e(ex);
                btn_build.setEnabled(true);
                Object[] options = {" 确定 "};
                JOptionPane.showOptionDialog(getFrame(), ex.getMessage(), "错误",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            }
        }
    };

    private ActionListener addToTaskBtn = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent event) {
            // getSelectedValue gives the first selected row, or null when nothing is selected, so
            // with several rows selected only the first moves per click.
            PublishChannelEntry entry = jlist_no_choice.getSelectedValue();
            if (entry != null) {
                if (vec_no_choice.remove(entry)) {
                    // Editing the Vector alone sends no list events. Calling setListData again
                    // installs a fresh model over the same Vector, which makes the JList show the
                    // change.
                    jlist_no_choice.setListData(vec_no_choice);
                    jlist_no_choice.repaint();
                    vec_chosen.add(entry);
                    // The entry is appended and the Vector re-sorted, so the chosen list stays in
                    // comparator order.
                    Collections.sort(vec_chosen, comp);
                    jlist_chosen.setListData(vec_chosen);
                    jlist_chosen.repaint();
                }
            }
        }
    };

    private ActionListener removeFromTaskBtn = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            PublishChannelEntry entry = jlist_chosen.getSelectedValue();
            if (entry != null) {
                if (vec_chosen.remove(entry)) {
                    jlist_chosen.setListData(vec_chosen);
                    jlist_chosen.repaint();
                    vec_no_choice.add(entry);
                    Collections.sort(vec_no_choice, comp);
                    jlist_no_choice.setListData(vec_no_choice);
                    jlist_no_choice.repaint();
                }
            }
        }
    };
    private ActionListener btn_confirm_all_listener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The available entries are appended after the chosen ones without sorting, so chosen
            // [B] plus available [A, C] shows as [B, A, C].
            vec_chosen.addAll(vec_no_choice);
            vec_no_choice.clear();
            if (jlist_chosen != null) {
                jlist_chosen.setListData(vec_chosen);
                jlist_chosen.repaint();
            }
            if (jlist_no_choice != null) {
                jlist_no_choice.setListData(vec_no_choice);
                jlist_no_choice.repaint();
            }

        }
    };
    private ActionListener btn_cancel_all_listener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            vec_no_choice.addAll(vec_chosen);
            vec_chosen.clear();
            // Here the merged list is sorted, so the available list returns to comparator order.
            Collections.sort(vec_no_choice, comp);
            if (jlist_chosen != null) {
                jlist_chosen.setListData(vec_chosen);
                jlist_chosen.repaint();
            }
            if (jlist_no_choice != null) {
                jlist_no_choice.setListData(vec_no_choice);
                jlist_no_choice.repaint();
            }

        }
    };
    private JTextArea gameBasicInfo;

    public MainBuilderView() {
        onCreate(getFrame());
    }

    @Override
    public void onCreate(JFrame frame) {
        setWindowSize(650, 770);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel cf_p = new JPanel();
        frame.setContentPane(cf_p);
        frame.setTitle("LocalBuilder");
        cf_p.add(createProjectPathView());
        cf_p.add(createProjectBuildOption());
        gameBasicInfo = new JTextArea("");
        gameBasicInfo.setPreferredSize(new Dimension(610, 160));
        cf_p.add(gameBasicInfo);
        JPanel p = new JPanel(new BorderLayout(25, 25));
        p.add(createPublishChannelView(), BorderLayout.WEST);
        p.add(createChosenChannelView(), BorderLayout.EAST);
        p.add(createSelectBtn(), BorderLayout.CENTER);
        p.add(createBuildBtn(), BorderLayout.SOUTH);
        // The fetch runs only after both JLists and gameBasicInfo exist, because getChannelFromNet
        // uses jlist_chosen and gameBasicInfo without null checks. A failure here, such as an
        // unset project path, is only logged, and the window opens with empty lists.
        try {
            getChannelFromNet();
        } catch (Exception e) {
            YLog.e(e);
            YLog.e("项目地址未配置");
        }
        cf_p.add(p);
    }

    /*---------------------------------*
     *
     *         可选渠道面板
     *
     * ---------------------------------*/
    private JPanel createPublishChannelView() {
        JPanel p_no_choice = new JPanel(new BorderLayout(0, 0));
        JPanel p_title = new JPanel();
        JLabel lab_no_choice = new JLabel("可选渠道:");
        lab_no_choice.setFont(new Font("黑体", Font.BOLD, 24));
        p_title.add(lab_no_choice);
        jlist_no_choice = new JList<>(vec_no_choice);
        JScrollPane scroll_no_choice = new JScrollPane(jlist_no_choice);
        scroll_no_choice.setPreferredSize(new Dimension(200, 380));
        p_no_choice.add(p_title, BorderLayout.NORTH);
        p_no_choice.add(scroll_no_choice, BorderLayout.CENTER);
        return p_no_choice;

    }

    /*---------------------------------*
     *
     *         已选择渠道面板
     *
     * ---------------------------------*/
    private JPanel createChosenChannelView() {
        JPanel p_chosen = new JPanel(new BorderLayout(0, 0));
        JPanel p_title = new JPanel();
        JLabel lab_chosen = new JLabel("已选渠道:");
        lab_chosen.setFont(new Font("黑体", Font.BOLD, 24));
        p_title.add(lab_chosen);
        jlist_chosen = new JList<>(vec_chosen);
        JScrollPane scroll_chosen = new JScrollPane(jlist_chosen);
        scroll_chosen.setPreferredSize(new Dimension(200, 380));
        p_chosen.add(p_title, BorderLayout.NORTH);
        p_chosen.add(scroll_chosen, BorderLayout.CENTER);
        return p_chosen;
    }


    /*---------------------------------*
     *
     *         渠道选择按钮面板
     *
     * ---------------------------------*/
    private JPanel createSelectBtn() {

        JPanel p_btn_layout = new JPanel(new BorderLayout(1, 80));
        // With six rows and four buttons, GridLayout makes one column and leaves two empty cells
        // at the bottom, so each button gets one sixth of the grid height.
        JPanel p_btn = new JPanel(new GridLayout(6, 1, 15, 15));
        JButton btn_confirm = new JButton(">>");
        JButton btn_cancel = new JButton("<<");
        JButton btn_all = new JButton("全选");
        JButton btn_no = new JButton("全不选");
        btn_confirm.addActionListener(addToTaskBtn);
        btn_cancel.addActionListener(removeFromTaskBtn);
        btn_all.addActionListener(btn_confirm_all_listener);
        btn_no.addActionListener(btn_cancel_all_listener);

        p_btn.add(btn_confirm);
        p_btn.add(btn_cancel);
        p_btn.add(btn_all);
        p_btn.add(btn_no);
        p_btn_layout.add(p_btn, BorderLayout.SOUTH);
        return p_btn_layout;
    }

    private JPanel createBuildBtn() {
        JPanel p_build = new JPanel();
        btn_build = new JButton("打包");
        btn_build.setPreferredSize(new Dimension(140, 32));
        btn_build.addActionListener(buildListener);
        p_build.add(btn_build);
        return p_build;
    }


    private JPanel createProjectPathView() {
        JPanel p = new JPanel();
        JLabel lab = new JLabel("Android项目路径 :");
        // This value is read once when the row is built. The folder dialog always starts from it,
        // even after a new folder has been chosen and saved.
        String path_project = PropertiesLoader.loadConfig(ConfigKey.Builder.KEY_PROJECT_PATH);
        JTextField txt_path = new JTextField(path_project);
        txt_path.setPreferredSize(new Dimension(440, 22));
        txt_path.setEditable(false);
        JButton btn = new JButton("..");
        btn.setPreferredSize(new Dimension(48, 24));
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selected = FileUtils.showOpenDialog(path_project, FileUtils.DialogType.DialogType_Directory);
                // A null result counts as no choice, so the saved path, the field and the lists
                // stay as they were.
                if (selected != null) {
                    PropertiesLoader.setConfig(ConfigKey.Builder.KEY_PROJECT_PATH, selected);
                    txt_path.setText(selected);
                    // This call has no try around it. If the copy or the fetch fails, the
                    // exception leaves the listener, and the lists and info text keep whatever
                    // state the method had reached.
                    getChannelFromNet();
                }
            }
        });
        p.add(lab);
        p.add(txt_path);
        p.add(btn);
        return p;
    }

    private JPanel createProjectBuildOption() {
        JPanel p = new JPanel();
        JLabel lab = new JLabel("打包版本号：");
        String versionCode = PropertiesLoader.loadConfig(ConfigKey.Builder.KEY_VERSION_CODE);
        JTextField txt_version = new JTextField(versionCode);
        txt_version.setPreferredSize(new Dimension(440, 22));
        txt_version.setEditable(true);

        JButton btn = new JButton("save");
        btn.setPreferredSize(new Dimension(65, 24));
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String text = txt_version.getText();
                // The text is saved before reloading because getChannelFromNet reads the version
                // code back from the settings, not from this field.
                PropertiesLoader.setConfig(ConfigKey.Builder.KEY_VERSION_CODE, text);
                if (text != null) {
                    getChannelFromNet();
                }
            }
        });
        p.add(lab);
        p.add(txt_version);
        p.add(btn);
        return p;
    }

    /**
     * 从服务器上获取打包配置信息
     */
    private void getChannelFromNet() {
        String path_project = PropertiesLoader.loadConfig(ConfigKey.Builder.KEY_PROJECT_PATH);
        YLog.d("copy导出项目到工作路径。");
        // A failed copy throws before the lists are cleared, so the earlier channels stay on
        // screen.
        boolean copied = FileUtils.copyDirectory(path_project, YConstants.getGameRawDir(), true);
        if (!copied) {
            throw new IllegalArgumentException("copy 导出项目到工作路径,出错。");
        }
        YLog.d("\n\n");
        YLog.d("根目录：" + YConstants.getTempRoot());
        YLog.d("\n\n");
        // Both Vectors are emptied. The chosen list gets its data reinstalled now, and the
        // available list only after it is refilled below.
        vec_no_choice.clear();
        vec_chosen.clear();
        jlist_chosen.setListData(vec_chosen);
        StringBuilder sb = new StringBuilder();

        // The YConstants cache is read again from the fresh copy, so a reload shows this project.
        YConstants.readGamesConfig();
        // The game key is both shown in the info text and sent as the "appkey" request parameter.
        String gameKey = YConstants.getGameKey();
        sb.append("游戏GameKey:" + gameKey);
        sb.append("\n");

        // sdk 版本
        sb.append("SuitSDK版本:" + YConstants.getYodo1SDKVersion());
        sb.append("\n");

        // 游戏主activity
        sb.append("游戏主Activity:" + YConstants.getMainClassName());
        sb.append("\n");

        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("appkey", gameKey);
        String response = LocalPackApi.getInstance().httpToGet(UrlConstant.getPublishConfig(), requestParam);
        YLog.d("getPublishConfig: " + response);

        publishes = JSONObject.parseObject(response, GamePublishVersion.class);

        // The saved version code replaces the server's value before it is shown or built with. For
        // example, a saved "12" is displayed and reaches BuilderUtils.build inside publishes.
        String versionCode = PropertiesLoader.loadConfig(ConfigKey.Builder.KEY_VERSION_CODE);
        publishes.getData().setGame_version_code(versionCode);
        sb.append("打包游戏版本名:" + publishes.getData().getGame_version());
        sb.append("\n");
        sb.append("打包游戏版本号:" + publishes.getData().getGame_version_code());
        sb.append("\n");

        List<PublishChannelEntry> channels = publishes.getData().getGame_publish_configs();
        // A null or empty channel list leaves the available list empty.
        if (channels != null && channels.size() > 0) {
            vec_no_choice.addAll(channels);
        }
        Collections.sort(vec_no_choice, comp);
        if (jlist_no_choice != null) {
            jlist_no_choice.setListData(vec_no_choice);
            jlist_no_choice.repaint();
        }

        // The info text is set last, so if any step above throws, the area keeps the text from the
        // previous load.
        gameBasicInfo.setText(sb.toString());

        YLog.d("update info done!");

    }

}
