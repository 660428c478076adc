package com.callenor.tcg.jscan.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

// A progress bar component
public class ProgressBar extends JDialog {

	private long Count;
	private final int Max;
	private final static int FrameBottom = 24;
	private boolean Destroyed;
	private String WinTitle;

	public ProgressBar(String title, int TotalItems) {
		super();
		Destroyed = false;
		WinTitle = "Progress Dialog";
		Count = 0;
		Max = TotalItems;
		WinTitle = title;
		setTitle(title);
		setAlwaysOnTop(true);
		setResizable(false);
		setLayout(null);

		// addNotify() creates the native peer first, so getInsets() below returns the real border
		// sizes rather than zeros.
		addNotify();
		// The content area is 479 wide and FrameBottom + 10 = 34 high, with the window borders
		// added on top.
		setSize(getInsets().left + getInsets().right + 479,
				getInsets().top + getInsets().bottom + FrameBottom + 10);
	}

	public ProgressBar(Frame frame, String title, int TotalItems) {
		super(frame, title);

		Destroyed = false;
		WinTitle = "Progress Dialog";
		Count = 0;
		Max = TotalItems;
		WinTitle = title;

		setAlwaysOnTop(true);
		setResizable(false);
		setLayout(null);

		addNotify();
		setSize(getInsets().left + getInsets().right + 479,
				getInsets().top + getInsets().bottom + FrameBottom + 10);
	}

	/**
	 * Each call resizes the dialog and centres it on the screen. For example, a 1920-wide screen
	 * and a 495-wide window give x = (1920 - 495) / 2 = 712.
	 */
	public synchronized void setVisible(boolean flag) {

		int width = getInsets().left + getInsets().right + 479;
		int height = getInsets().top + getInsets().bottom + FrameBottom + 10;
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		this.setSize(width, height);
		this.setLocation((dimension.width - width) / 2,
				(dimension.height - height) / 2);
		super.setVisible(flag);
	}

	// This method updates the progress bar. Call it to increment the count,
	// redraw the bar, and update the percent complete. When the count reaches
	// the max, it destroys the window.
	public void updateProgress() {
		Count++;
		// The window closes only when Count equals Max exactly. A count that moves past Max leaves
		// it open.
		if (Count == Max) {
			this.dispose();
		} else {
			repaint();
		}
	}

	public void updateProgress(long Count) {
		this.Count = Count;
		// The title shows the page count, for example "Scan ( Page: 3 of 10 )".
		this.setTitle(WinTitle + " ( Page: " + this.Count + " of " + Max + " )");
		repaint();
		if (Count == Max) {
			this.dispose();
		}
	}

	// This method draws the progress bar. It is called initially by the system,
	// and later by the updateProgress() method above.
	public void paint(Graphics g) {
		// Get the size of the dialog
		Dimension FrameDimension = getSize();

		// Figure out the percentage complete
		// and convert it to a string.
		double PercentComplete = Count * 100.0 / Max;

		// The width is multiplied before dividing in long arithmetic, so partial progress is not
		// truncated to zero. For example, 495 * 3 / 10 = 148 pixels.
		int BarPixelWidth = (int) ((FrameDimension.width * Count) / Max);

		// Draw the filled part of the progress bar.
		g.setColor(Color.blue);
		g.fillRect(0, 0, BarPixelWidth, FrameDimension.height);

		String s = String.valueOf((int) PercentComplete) + " %";

		FontMetrics fm = g.getFontMetrics(g.getFont());

		int StringPixelWidth = fm.stringWidth(s);

		// Draw text centered on the progress bar.
		Graphics2D g2d = (Graphics2D) g;

		int sx = (FrameDimension.width - StringPixelWidth) / 2;

		// If the progress bar hasn't passed the center line in its draw, 
		// fill that area with the background color.
		if (BarPixelWidth < sx) {
			g.setColor(getBackground());
			g.fillRect(sx, 0, StringPixelWidth, FrameDimension.height);
		}

		// Draw the current status inside the progress bar.
		g.setColor(Color.black);
		g2d.drawString(s, sx, 48);
	}

	// Override the default processEvent() so that closing the window
	// destroys the component instead of simply hiding it. An iconified
	// window is restored to its normal state.
	public void processEvent(AWTEvent event) {
		if (event.getID() == Event.WINDOW_DESTROY) {
			this.dispose();
			Destroyed = true;
		}

		else if (event.getID() == WindowEvent.WINDOW_ICONIFIED) {
			((JFrame) event.getSource()).setState(Frame.NORMAL);
		}

		super.processEvent(event);
	}

	/**
	 * This is true only after the user closes the window. Disposing on completion does not set it.
	 */
	public boolean isDestroyed() {
		return Destroyed;
	}

}
