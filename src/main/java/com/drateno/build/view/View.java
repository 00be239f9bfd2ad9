/*
 * Base for tool windows: it owns one JFrame created in the constructor, sizes it, and places it,
 * with thin wrappers to show, hide, dispose or retitle it. onCreate is an empty hook; subclasses
 * call it themselves after construction, passing getFrame().
 */
package com.drateno.build.view;

import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class View {
    private JFrame frame;
    public View(int width,int height) {
        init(width,height);
    }

    public View(){
        this(280,360);
    }
    
    /**
     * Places the top-left corner at a quarter of the screen size; on a 1920x1080 screen that is
     * (480, 270).
     */
    private void init(int width,int height) {
        frame = new JFrame();
        double lx = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double ly = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        frame.setLocation(new Point((int) (lx / 2/2), (int) (ly / 2/2)));
        setWindowSize(width,height);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public void setWindowSize(int width,int height){
        if(frame!=null)
            frame.setSize(width, height);
    }
    /**
     * Empty by default and never called from this class; a subclass invokes it itself.
     */
    public void onCreate(JFrame frame){

    }

    public void show(){
        if(frame!=null) {
            frame.setVisible(true);
        }

    }

    public void hide(){
        if(frame!=null){
            frame.setVisible(false);
        }
    }

    public void exit(){
        if(frame!=null){
            frame.dispose();
        }
    }

    public void systemExit(){
        System.exit(0);
    }

    public void setTitle(String title){
        if(frame!=null){
            frame.setTitle(title);
        }
    }

    public void setPanel(JPanel panel){
        frame.add(panel);
    }
    public JFrame getFrame(){
        return frame;
    }
    /**
     * A null argument is ignored, so the current frame is kept.
     */
    public void setFrame(JFrame frame){
        if(frame!=null)
        this.frame =frame;
    }
}
