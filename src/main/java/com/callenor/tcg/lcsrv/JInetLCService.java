/*
 * Runs a local signing service as a system-tray application. main sets up logging, builds the
 * instance, which creates the tray icon only when the platform supports a tray, and calls startUp.
 * startUp queues createAndShowGUI on the event thread, then loads or creates the stored properties
 * and starts LocalService on the stored port. Each tray menu click goes through JinetLCListener,
 * which matches the item label against TrayMenu texts and calls about, jlcsTest, lcSetupDialog or
 * exit. The About and Test windows are kept in fields once built and are shown again on later
 * clicks.
 */
package com.callenor.tcg.lcsrv;

import com.callenor.tcg.jscan.JInetAboutDialog;
import com.callenor.tcg.jscan.Keys;
import com.callenor.tcg.jscan.KeysConstant;
import com.callenor.tcg.jscan.util.JInetUtility;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import scc.tcg.eas.log.InetLogger;

public class JInetLCService {

	public static String VERSION = "1.50.00 R1 build #2740217661006";
	private InetLogger ILog;
	public final static String TITLE = "JInet Local Sign Service";
	private final SystemTray Tray;
	/**
	 * Set only in the constructor and only when a tray exists, so it stays null otherwise.
	 */
	private static TrayIcon JInetLCTrayIcon;
	private JInetAboutDialog JAbout;
	private String PropName;
	/**
	 * Null until initialLocalService builds it; it may stay null if loading the properties throws
	 * IOException.
	 */
	private LocalService LCService;
	private JInetLCServiceTestJFrame JLCSTest;

	public static void main(String[] args) {
		// Logging is set up before the constructor runs, because the constructor creates ILog and
		// logs the version. The timeout product 432,000,000 ms fits in an int.
		InetLogger.CurrentLevel = InetLogger.Level.DEVDEBUG;
		// Time out = 5 days in milliseconds
		InetLogger.LogTimeOut = 60 * 60 * 24 * 1000 * 5;
		InetLogger.atPath("logs");
		JInetLCService jlcs = new JInetLCService();
		jlcs.startUp();
	}

	public JInetLCService() {
		PropName = "jinetlcs";
		LCService = null;
		ILog = InetLogger.create("JInetLCService");
		ILog.info("JInetLCService()", "Version " + VERSION);
		// Without system tray support there is no tray and no icon; createAndShowGUI says so.
		Tray = SystemTray.isSupported() ? SystemTray.getSystemTray() : null;
		if (Tray != null) {
			JInetLCTrayIcon = new TrayIcon(createImage("images/signer_sm.gif",
					"Tray icon"), TITLE);
		}
	}

	/**
	 * The GUI work is queued for the event thread while initialLocalService runs on the calling
	 * thread, so the tray can appear before or after the service starts.
	 */
	private void startUp() {
		try {
			UIManager
					.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException | IllegalAccessException
				| InstantiationException | ClassNotFoundException ex) {
			// If the look and feel cannot be set, the error is printed and the default look and
			// feel is kept.
			ex.printStackTrace(System.err);
		}

		UIManager.put("swing.boldMetal", Boolean.FALSE);
		SwingUtilities.invokeLater(new ShowGUI(this));
		// Start JInet local service.
		initialLocalService();
	}

	/**
	 * Wraps createAndShowGUI in a Runnable so it can be passed to SwingUtilities.invokeLater.
	 */
	class ShowGUI implements Runnable {

		private JInetLCService JLCSIcon;

		public ShowGUI(JInetLCService jlcsIcon) {

			JLCSIcon = jlcsIcon;
		}

		public void run() {
			JLCSIcon.createAndShowGUI();
		}
	}

	/**
	 * The path is resolved relative to this class's package. It returns null, after printing to
	 * stderr, when the resource is missing.
	 */
	private Image createImage(String path, String description) {
		URL imageURL = JInetLCService.class.getResource(path);
		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description)).getImage();
		}
	}

	/**
	 * On later calls the register ID is set again before the dialog is shown, so it tracks the
	 * current property value.
	 */
	private void about() {
		if (JAbout != null) {
			JAbout.setRegisterID(Keys.propStr(KeysConstant.LCSPROGUUID));
			JAbout.setVisible(true);
			return;
		}
		EventQueue.invokeLater(() -> {
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			JAbout = new JInetAboutDialog(TITLE, "Version " + VERSION);
			JAbout.setIconImage(createImage("images/signer_sm.gif", TITLE));
			// Centres the dialog on the screen; for example, a 1920-pixel screen and a 400-pixel
			// dialog give x = (1920 - 400) / 2 = 760.
			int x = (int) ((dimension.getWidth() - JAbout.getWidth()) / 2);
			int y = (int) ((dimension.getHeight() - JAbout.getHeight()) / 2);
			JAbout.setLocation(x, y);
			JAbout.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
				}
			});
			JAbout.setLogo(createImage("images/jinet_ws.gif", TITLE));
			JAbout.setRegisterID(Keys.propStr(KeysConstant.LCSPROGUUID));
			JAbout.setVisible(true);
		});
	}

	/**
	 * Works like about: the test frame is built once on the event thread, centred, and shown again
	 * on later calls.
	 */
	private void jlcsTest() {
		if (JLCSTest != null) {
			JLCSTest.setVisible(true);
			return;
		}
		EventQueue.invokeLater(() -> {
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			JLCSTest = new JInetLCServiceTestJFrame();
			int x = (int) ((dimension.getWidth() - JLCSTest.getWidth()) / 2);
			int y = (int) ((dimension.getHeight() - JLCSTest.getHeight()) / 2);
			JLCSTest.setLocation(x, y);
			JLCSTest.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
				}
			});
			JLCSTest.setVisible(true);
		});
	}

	/**
	 * The input dialog is pre-filled with the current port. It returns null on cancel, and then
	 * nothing changes.
	 */
	private void lcSetupDialog() {
		String lcPort = (String) JOptionPane.showInputDialog(null,
				"JInet change local service port",
				"JInet Local Sign Service",
				JOptionPane.WARNING_MESSAGE,
				null,
				null,
				Keys.propInt(KeysConstant.LCSPORT));
		if (lcPort == null) {
			return;
		}
		int port;
		try {
			// Input that is not a number is reported and the method stops with the port unchanged.
			port = Integer.parseInt(lcPort);
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(null, "Port must be a number.", TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Move the service to the new port; the port is stored only when the service runs there
		if (!LCService.changePort(port)) {
			JOptionPane.showMessageDialog(null, "JInet local service can't use port " + port + ".", TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Store properties
		Keys.Properties.put(KeysConstant.LCSPORT, port);
		// The properties are written only after the in-memory value has been updated, so the file
		// holds the port the service is now using.
		JInetUtility.propertiesStore(Keys.Properties, PropName);
	}

	/**
	 * A null result means no stored properties. In that case, defaults are created and stored at
	 * once: port 8111 and a random UUID as the register ID.
	 */
	private void initialLocalService() {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> properties = JInetUtility
					.propertiesLoad(PropName);
			Keys.createKeysFrom(properties);
			if (properties == null) {
				Keys.Properties.put(KeysConstant.LCSPORT, 8111);
				// Generate a register ID 
				Keys.Properties.put(KeysConstant.LCSPROGUUID, UUID.randomUUID().toString());
				JInetUtility.propertiesStore(Keys.Properties, PropName);
			}
			// The port is read back from Keys, so it is either the loaded value or the default
			// just put.
			LCService = new LocalService(Keys.propInt(KeysConstant.LCSPORT));
			LCService.startService();
		} catch (IOException ex) {
			ILog.exception("initialLocalService()", ex);
		}
	}

	private void exit() {
		int answer = JOptionPane.showConfirmDialog(null,
				"Do you want to exit JInet local service?",
				TITLE, JOptionPane.YES_NO_OPTION);
		// Only YES_OPTION exits. No, or closing the confirmation dialog without answering, cancels.
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		// exit is reached only from a tray menu item, and those items get listeners only after the
		// icon was added to a non-null Tray.
		Tray.remove(JInetLCTrayIcon);
		if (LCService != null) {
			LCService.stopService();
		}
		ILog.info("actionPerformed(...)", "JInet Local Service closed.");
		System.exit(0);
	}

	/**
	 * Each constant's text is used both as a menu item label and as the key that JinetLCListener
	 * compares against.
	 */
	enum TrayMenu {

		ABOUT {
			@Override
			public String item() {

				return "About";
			}
		},
		JLCS_TEST {
			@Override
			public String item() {

				return "Test...";
			}
		},
		JLCS_SETUP {
			@Override
			public String item() {

				return "Setup...";
			}
		},
		EXIT {
			@Override
			public String item() {

				return "Exit";
			}
		};

		public abstract String item();
	}

	class JinetLCListener implements ActionListener {

		private JInetLCService JLCSIcon;

		public JinetLCListener(JInetLCService jlcsIcon) {

			JLCSIcon = jlcsIcon;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The cast holds because this listener is attached only to the four MenuItems in
			// createAndShowGUI.
			MenuItem menuItem = (MenuItem) e.getSource();
			String item = menuItem.getLabel();
			if (TrayMenu.ABOUT.item().equals(item)) {
				JLCSIcon.about();
			} else if (TrayMenu.JLCS_TEST.item().equals(item)) {
				JLCSIcon.jlcsTest();
			} else if (TrayMenu.JLCS_SETUP.item().equals(item)) {
				JLCSIcon.lcSetupDialog();
			} else if (TrayMenu.EXIT.item().equals(item)) {
				JLCSIcon.exit();
			}
		}
	}

	private void createAndShowGUI() {
		// This check mirrors the one in the constructor: when there is no tray, Tray and the icon
		// are null, so the method stops here.
		if (!SystemTray.isSupported()) {
			JOptionPane.showMessageDialog(null, "SystemTray is not supported");
			return;
		}
		// Create a popup menu components
		PopupMenu popup = new PopupMenu();
		MenuItem aboutItem = new MenuItem(TrayMenu.ABOUT.item());
		MenuItem jlcsTest = new MenuItem(TrayMenu.JLCS_TEST.item());
		MenuItem wsSetup = new MenuItem(TrayMenu.JLCS_SETUP.item());
		MenuItem exitItem = new MenuItem(TrayMenu.EXIT.item());
		// Add components to popup menu
		popup.add(aboutItem);
		popup.addSeparator();
		popup.add(jlcsTest);
		popup.add(wsSetup);
		popup.addSeparator();
		popup.add(exitItem);

		JInetLCTrayIcon.setPopupMenu(popup);
		try {
			// If the icon cannot be added, the method returns before any listener is attached, so
			// the menu does nothing.
			Tray.add(JInetLCTrayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
			return;
		}
		// An action on the icon itself, as opposed to a menu item, opens the About dialog.
		JInetLCTrayIcon.addActionListener(ae -> {
			about();
		});
		ActionListener listener = new JinetLCListener(this);
		aboutItem.addActionListener(listener);
		jlcsTest.addActionListener(listener);
		wsSetup.addActionListener(listener);
		exitItem.addActionListener(listener);
	}


}
