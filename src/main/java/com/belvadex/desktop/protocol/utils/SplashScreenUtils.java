/*
 * Builds one application-wide splash window when the class loads and offers show and hide to
 * toggle it, centred on screen. The window shows a bundled PNG at its natural size. The
 * constructor also sets white as the global OptionPane and Panel background, which affects every
 * Swing component created afterwards, not just this frame.
 */
package com.belvadex.desktop.protocol.utils;

import belvadex.gui.GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public final class SplashScreenUtils {
	
	/**
	 * The screen size is read once at class load, so later resolution changes do not affect
	 * centring.
	 */
	private static final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
	
	private static final SplashScreenUtils INSTANCE = new SplashScreenUtils();
	
	public static SplashScreenUtils getInstance(){
		return INSTANCE;
	}
	
	private JFrame jFrame;
	
	private SplashScreenUtils(){
		jFrame = new JFrame(GUI.getWindowTitle());

	    // These UIManager entries are set before the image panel is created so that the panel
	    // picks up the white default.
	    UIManager.put("OptionPane.background", new Color(255, 255, 255));
	    UIManager.put("Panel.background", new Color(255, 255, 255));
	    
	    Container c = jFrame.getContentPane();
	    c.setLayout(new BorderLayout());
	    
	    c.add(getSplashImage(), BorderLayout.CENTER);
	    
	    jFrame.setIconImage(GUI.getBelvadexImageIcon().getImage());
	    
	    // pack sizes the frame to the image panel's preferred size, which show relies on for
	    // centring.
	    jFrame.pack();
	}

	private Component getSplashImage() {
		final BufferedImage bufferedImage;
		try{
			InputStream i = SplashScreenUtils.class.getResourceAsStream("/resources/idazkiDesktop.png");
			bufferedImage = ImageIO.read(i);
			i.close();
		}catch(Exception e){
			// Any load or decode failure, including a missing resource, yields an empty panel, so
			// the window still shows, just without the image.
			return new JPanel();
		}
		JPanel panel = new JPanel() {
		    private static final long serialVersionUID = 1L;

			@Override
		    protected void paintComponent(Graphics g) {
		        super.paintComponent(g);
		        g.drawImage(bufferedImage, 0, 0, this);
		    }

		    @Override
		    public Dimension getPreferredSize() {
		        // The preferred size equals the image's pixel size, so the content area matches
		        // the image exactly.
		        return new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight());
		    }
		};
		return panel;
	}

	public void show(){
		Dimension mySize = jFrame.getSize();
		// Centring example: a 1920x1080 screen and a 600x400 frame give the location (660, 340).
		jFrame.setLocation((SCREEN_SIZE.width - mySize.width)/2, (SCREEN_SIZE.height - mySize.height)/2);
		jFrame.setVisible(true);
	}
	
	public void hide(){
		jFrame.setVisible(false);
	}
}
