/*
 * Builds and runs the Swing window of a local packaging tool: a project path row, a version code
 * row, a read-only info area, and two channel lists with move buttons and a build button.
 * getChannelFromNet is the central loader. It copies the configured project into a working
 * directory, queries the publish config for the project's game key, and refills the available
 * list. Entries then move between the two vectors through the button listeners. The build button
 * passes the parsed config and the chosen vector to BuilderUtils.build.
 */
package com.drateno.build.view;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.builder.core.BuilderUtils;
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

/**
 * 打包工具的UI主界面
 */
public class MainBuilderView extends View {
	private JList<PublishChannelEntry> jlist_chosen;
	private JList<PublishChannelEntry> jlist_no_choice;
	
	/**
	 * Backing data for the two JLists; each loaded channel sits in exactly one of them, and
	 * vec_chosen is what gets built.
	 */
	private Vector<PublishChannelEntry> vec_chosen       = new Vector<PublishChannelEntry>();
	private Vector<PublishChannelEntry> vec_no_choice    = new Vector<PublishChannelEntry>();

	/**
	 * Shared ordering applied to whichever list receives entries, so both lists stay sorted after
	 * single moves.
	 */
	private final ChannelComparator comp = new ChannelComparator();
	
	/**
	 * Last parsed publish config; stays null until getChannelFromNet succeeds, and is replaced on
	 * every reload.
	 */
	private GamePublishVersion  publishes;
	private JTextArea           gameBasicInfo;
	
	public MainBuilderView(){
		onCreate(this.getFrame());
	}

	@Override
	public void onCreate(JFrame frame) {
		// Overrides the 280x360 default from View, and EXIT_ON_CLOSE replaces the DISPOSE_ON_CLOSE
		// that View.init set.
		this.setWindowSize(650, 770);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel cf_p = new JPanel();
		frame.setContentPane( cf_p );
		frame.setTitle("LocalBuilder");
		
		// 准备工程文件路径
		cf_p.add( createProjectPathView() );
		cf_p.add(createProjectBuildOption());
		gameBasicInfo = new JTextArea("");	
		gameBasicInfo.setPreferredSize(new Dimension(610,160));
		cf_p.add( gameBasicInfo );
		//待选-->已选 布局
		JPanel p = new JPanel(new BorderLayout(25,25));
		p.add( createPublishChannelView(),"West"  );
		p.add( createChosenChannelView(),"East"  );
		p.add( createSelectBtn(),"Center");
		p.add( createBuildBtn(),"South");
		
		// Must run after createChosenChannelView, because getChannelFromNet calls
		// jlist_chosen.setListData without a null check; on failure the window still opens with
		// empty lists.
		try {
			getChannelFromNet();
		} catch (Exception e) {
			YLog.e(e);
			YLog.e("项目地址未配置");
		}
		
		cf_p.add( p );
		
	}


	private JPanel createPublishChannelView() {
		JPanel p_no_choice = new JPanel(new BorderLayout(0,0));
		JPanel p_title = new JPanel();
			JLabel lab_no_choice = new JLabel("可选渠道:");
			
			lab_no_choice.setFont(new  Font("黑体",Font.BOLD,24));
			p_title.add(lab_no_choice);
	
		// The JList reads straight from the Vector, so later changes only show once setListData
		// installs a fresh model.
		jlist_no_choice = new JList<PublishChannelEntry>(vec_no_choice);
		JScrollPane scroll_no_choice = new JScrollPane(jlist_no_choice);
		scroll_no_choice.setPreferredSize(new Dimension(200,380));
		
		p_no_choice.add(p_title,BorderLayout.NORTH);
		p_no_choice.add(scroll_no_choice,BorderLayout.CENTER);
		return p_no_choice;
	}

	private JPanel createChosenChannelView() {
		JPanel p_chosen = new JPanel(new BorderLayout(0,0));
		JPanel p_title = new JPanel();
			JLabel lab_chosen = new JLabel("已选渠道:");
			lab_chosen.setFont(new  Font("黑体",Font.BOLD,24));
			p_title.add(lab_chosen);
	
		jlist_chosen = new JList<PublishChannelEntry>(vec_chosen);
		JScrollPane scroll_chosen = new JScrollPane(jlist_chosen);
		scroll_chosen.setPreferredSize(new Dimension(200,380));
		
		p_chosen.add(p_title,BorderLayout.NORTH);
		p_chosen.add(scroll_chosen,BorderLayout.CENTER);
		return p_chosen;
	}
	
	private JPanel createSelectBtn(){
		JPanel p_btn_layout = new JPanel(new BorderLayout(1,80));
		// Six rows for four buttons leaves two empty cells, which keeps the buttons compact at the
		// bottom of the centre column.
		JPanel p_btn  = new JPanel(new GridLayout(6,1,15,15));	
			JButton btn_confirm = new JButton(">>");
			JButton btn_cancel  = new JButton("<<");
			JButton btn_all     = new JButton("全选");
			JButton btn_no      = new JButton("全不选");
			
			btn_confirm.addActionListener(addToTaskBtn);
			btn_cancel.addActionListener(removeFromTaskBtn);
			btn_all.addActionListener(btn_confirm_all_listener);
			btn_no.addActionListener(btn_cancel_all_listener);

			p_btn.add(btn_confirm);
			p_btn.add(btn_cancel);
			p_btn.add(btn_all);
			p_btn.add(btn_no);
		p_btn_layout.add(p_btn,BorderLayout.SOUTH);
		return p_btn_layout;
	}
	
	private JPanel createBuildBtn(){
		JPanel p_build = new JPanel();
			JButton btn_build = new JButton("打包");
			btn_build.setPreferredSize(new Dimension(140,32));

			btn_build.addActionListener(buildListener);
			
			p_build.add(btn_build);
		return p_build;
	}
	
	private ActionListener buildListener = new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Builds from the current state of publishes and vec_chosen; any exception is
				// logged and its message shown in a modal dialog with a single confirm option.
				BuilderUtils.build(publishes, vec_chosen);
				
			} catch (Exception dd) {
				YLog.e(dd);
				Object[] options = { " 确定 " };
        		JOptionPane.showOptionDialog(getFrame(),
                	dd.getMessage(), "错误",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
    		}
			
		}
	};
		

	private ActionListener addToTaskBtn = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// getSelectedValue yields only the first selected entry, so one channel moves per
			// click.
			PublishChannelEntry entry = jlist_no_choice.getSelectedValue();
			if( entry!=null ){
				// If the entry is no longer in the vector, remove returns false and neither list
				// changes.
				if( vec_no_choice.remove(entry) ){
					jlist_no_choice.setListData(vec_no_choice);
					jlist_no_choice.repaint();
					vec_chosen.add(entry);
					// A single entry is appended and then sorted into place; for example, adding B
					// to [A, C] gives [A, C, B] before the sort and [A, B, C] after.
					Collections.sort(vec_chosen, comp);
					jlist_chosen.setListData(vec_chosen);
					jlist_chosen.repaint();
				}				
			}
		}
	};
	
	private ActionListener removeFromTaskBtn = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			PublishChannelEntry entry = jlist_chosen.getSelectedValue();
			if( entry!=null ){
				if( vec_chosen.remove(entry) ){
					jlist_chosen.setListData(vec_chosen);
					jlist_chosen.repaint();
					vec_no_choice.add(entry) ;
					Collections.sort(vec_no_choice, comp);
					jlist_no_choice.setListData(vec_no_choice);
					jlist_no_choice.repaint();
				}
			}
		}
	};
	

	 private ActionListener btn_confirm_all_listener = new ActionListener() {
		 
		 @Override
		 public void actionPerformed(ActionEvent arg0) {
			 // Moves every available entry at once; vec_chosen is not re-sorted here, so the new
			 // entries follow any already chosen ones.
			 vec_chosen.addAll(vec_no_choice);
			 vec_no_choice.clear();
			 
			 // These null checks allow the handler to run before the lists are built, although the
			 // buttons only exist after that point.
			 if( jlist_chosen!=null ){
				 jlist_chosen.setListData(vec_chosen);
				 jlist_chosen.repaint();
			 }
			 
			 if( jlist_no_choice!=null ){
				 jlist_no_choice.setListData(vec_no_choice);
				 jlist_no_choice.repaint();
			 }
		}
		
	};
	
	 private ActionListener btn_cancel_all_listener = new ActionListener() {
		 
		 @Override
		 public void actionPerformed(ActionEvent arg0) {
			 vec_no_choice.addAll(vec_chosen);
			 vec_chosen.clear();
			 // Unlike select-all, this re-sorts, because entries returning from the chosen list
			 // may be out of order.
			 Collections.sort(vec_no_choice,comp);
			 
			 if( jlist_chosen!=null ){
				 jlist_chosen.setListData(vec_chosen);
				 jlist_chosen.repaint();
			 }
			 
			 if( jlist_no_choice!=null ){
				 jlist_no_choice.setListData(vec_no_choice);
				 jlist_no_choice.repaint();
			 }
		}
		
	};

	private JPanel createProjectPathView(){
		JPanel p        = new JPanel();
			JLabel lab  = new JLabel("Android项目路径 :");
			
			// Initial path from the stored config; the dialog below keeps starting from this
			// value, even after a new path is chosen.
			String path_project = PropertiesLoader.loadConfig("game_path");
			final JTextField txt_path = new JTextField(path_project);
			txt_path.setPreferredSize(new Dimension(440,22));
			txt_path.setEditable(false);

			JButton btn = new JButton("..");
			btn.setPreferredSize(new Dimension(48,24));
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null result means the dialog was cancelled, so the stored path and the
					// lists stay unchanged.
					String p = FileUtils.showOpenDialog(path_project, FileUtils.DialogType.DialogType_Directory);
					if( p != null ){
						PropertiesLoader.setConfig("game_path", p);
						txt_path.setText(p);
						// Reloads for the new project; a copy failure throws out of this listener
						// rather than showing a dialog.
						getChannelFromNet();
					}
				}
			});
			
			p.add(lab);
			p.add(txt_path);
			p.add(btn);
		return p;
	}
	private JPanel createProjectBuildOption(){
		JPanel p        = new JPanel();
		JLabel lab  = new JLabel("打包版本号：");
			
			String versionCode = PropertiesLoader.loadConfig("builder_version_code");
			final JTextField txt_version = new JTextField(versionCode);
			txt_version.setPreferredSize(new Dimension(440,22));
			txt_version.setEditable(true);

			JButton btn = new JButton("save");
			btn.setPreferredSize(new Dimension(65,24));
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String p = txt_version.getText();
					// The text is saved first, so the reload below reads this value back and
					// writes it into publishes as the game version code.
					PropertiesLoader.setConfig("builder_version_code", p);
					if( p != null ){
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
	 * Reloads everything from the stored game_path and builder_version_code. It copies the
	 * project, resets both lists, requests the channel config, and rebuilds the info text. It
	 * throws IllegalArgumentException if the copy fails, before any list is touched.
	 */
	private void getChannelFromNet()  {
		//加载渠道列表
		String path_project = PropertiesLoader.loadConfig("game_path");
		
		//复制一份原来的工程到工作路径
		YLog.d("copy导出项目到工作路径。");
		// The working copy is what YConstants reads the game key, SDK version and main class from
		// below, so it must be refreshed first.
		boolean b = FileUtils.copyDirectory(path_project,YConstants.getGameRawDir(),true);
		if( !b ){
			throw new IllegalArgumentException("copy 导出项目到工作路径,出错。");
		}

		YLog.d("\n\n");
		YLog.d("根目录：" + YConstants.getTempRoot());
		YLog.d("\n\n");
		
		
		// Both lists are cleared, so selections from a previous project or version never carry
		// over into the new config.
		vec_no_choice.clear();
		vec_chosen.clear();
		jlist_chosen.setListData(vec_chosen);
		StringBuilder sb = new StringBuilder();
		String gameKey = YConstants.getGameKey();
		
		sb.append("游戏GameKey:" + gameKey);
		sb.append("\n");
		sb.append("SuitSDK版本:" + YConstants.getYodo1SDKVersion());
		sb.append("\n");
		sb.append("游戏主Activity:" + YConstants.getMainClassName());
		sb.append("\n");
		
		Map<String, Object> requestParam = new HashMap<>();
		requestParam.put("appkey", gameKey);
		
        String response = LocalPackApi.getInstance().httpToGet(UrlConstant.getPublishConfig(), requestParam);

        YLog.d("getPublishConfig: "+ response);

        publishes = JSONObject.parseObject(response, GamePublishVersion.class);

        String versionCode = PropertiesLoader.loadConfig("builder_version_code");
        
        // The locally saved version code replaces whatever the server returned, and the info text
        // shows the overridden value.
        publishes.getData().setGame_version_code(versionCode);
        
        sb.append("打包游戏版本名:" + publishes.getData().getGame_version());
        sb.append("\n");
        sb.append("打包游戏版本号:" +  publishes.getData().getGame_version_code());
        sb.append("\n");
        
        List<PublishChannelEntry> channels = publishes.getData().getGame_publish_configs();
        
        // With a null or empty channel list the available list stays empty, but publishes is still
        // kept for the build.
        if( channels != null && channels.size()>0 ){
        	vec_no_choice.addAll(channels);
        }
        
		Collections.sort(vec_no_choice,comp);				
		if( jlist_no_choice != null ){
			jlist_no_choice.setListData(vec_no_choice);
			jlist_no_choice.repaint();
		}

		// Info text is set last, so a failure during the request or parse leaves the previous text
		// on screen.
		gameBasicInfo.setText(sb.toString());

		YLog.d("update info done!");
	}

}
