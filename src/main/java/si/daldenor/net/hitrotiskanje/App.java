package si.daldenor.net.hitrotiskanje;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;
import com.google.common.base.Splitter;

import io.javalin.Javalin;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.apache.pdfbox.rendering.PDFRenderer;

import si.daldenor.net.hitrotiskanje.pdf.GetEscpos;
import si.daldenor.net.hitrotiskanje.pdf.GetPDF;
import si.daldenor.net.hitrotiskanje.pdf.GetZPL;
import si.daldenor.net.hitrotiskanje.restserver.Dokument;
import si.daldenor.net.hitrotiskanje.restserver.DokumentResponse;
import si.daldenor.net.hitrotiskanje.restserver.Escpos;
import si.daldenor.net.hitrotiskanje.restserver.EscposResponse;
import si.daldenor.net.hitrotiskanje.restserver.Nalepka;
import si.daldenor.net.hitrotiskanje.restserver.NalepkaResponse;

public class App {
	private JFrame frmDaldenorHitroTiskanje;

	private final Action action = new SwingAction();
	private JPasswordField pfGeslo;
	private JTextField tfUporabnisko;
	/**
	 * Static so that the static print methods can log. Every write replaces the whole text with
	 * the old text plus the new line.
	 */
	private static JTextPane tpLog;
	
	final static String A4TISKALNIK = "a4_tiskalnik";
	final static String POSTISKALNIK = "pos_tiskalnik";
	final static String ESCPOSTISKALNIK = "escpos_tiskalnik";
	final static String ESCPOSTISKALNIKKODA = "escpos_tiskalnik_koda";
	final static String ESCPOSTISKALNIKKODAST = "escpos_tiskalnik_stkod";
	final static String LABELTISKALNIK = "label_tiskalnik";
	final static String QUIBIURL = "daldenor_url";
	
	public static final String UPORABNISKOIME = "daldenor_uporabniskoime";
	public static final String GESLO = "daldenor_geslo";
	
	static String[] tiskalniki;
	/**
	 * All settings live in this package's per-user preferences node, and each change is flushed at
	 * once.
	 */
	static Preferences prefs = Preferences.userNodeForPackage(App.class);
	
	TrayIcon trayIcon;
	SystemTray tray;

	/**
	 * ########################################################################################
	 * Launch the application.
	 * ########################################################################################
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					App window = new App();
					window.frmDaldenorHitroTiskanje.setVisible(true);
					// Iconifying right after showing fires the state listener in initialize, so
					// the app starts hidden in the tray wherever one is supported.
					window.frmDaldenorHitroTiskanje.setState(JFrame.ICONIFIED);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * ########################################################################################
	 * Create the application.
	 * @throws IOException 
	 * ########################################################################################
	 */
	public App() throws IOException {
		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		// Order matters here. The printer list must exist before initialize builds the combo boxes
		// from it, and the log pane must exist before the web server's start events write to it.
		ListPrinters();
		initialize();
		AddToTray();

		// Pozeni web server
		PozeniWebServer();
	}
	
	/**
	 * ########################################################################################
	 * Dodaj ikono v tray.
	 * @throws IOException 
	 * ########################################################################################
	 */
	private void AddToTray() throws IOException {
		
		if (SystemTray.isSupported()) {
			System.out.println("system tray supported");
			tray = SystemTray.getSystemTray();
				
			// The same resource is read again for the frame icon. If it is missing, ImageIO.read
			// throws and construction stops.
			Image image = ImageIO.read(getClass().getResource("/daldenor-ikona.png"));
				
			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("Exiting....");
					System.exit(0);
				}
			};
				
			PopupMenu popup = new PopupMenu();
			MenuItem defaultItem = new MenuItem("Izhod");
			defaultItem.addActionListener(exitListener);
			popup.add(defaultItem);
				
			defaultItem = new MenuItem("Odpri Tiskomat hitro tiskanje");
			defaultItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					frmDaldenorHitroTiskanje.setVisible(true);
					frmDaldenorHitroTiskanje.setExtendedState(JFrame.NORMAL);
				}
			});
			popup.add(defaultItem);
				
			// construct a TrayIcon
			trayIcon = new TrayIcon(image, "Tiskomat hitro tiskanje", popup);
			trayIcon.setImageAutoSize(true);
		} else {
			System.out.println("system tray not supported");
		}
		
	}
	
	/**
	 * ########################################################################################
	 * Inicializacija okna.
	 * @throws IOException 
	 * ########################################################################################
	 */
	private void initialize() throws IOException {
		
		frmDaldenorHitroTiskanje = new JFrame();
		frmDaldenorHitroTiskanje.setIconImage(ImageIO.read(getClass().getResource("/daldenor-ikona.png")));
		
		frmDaldenorHitroTiskanje.addWindowStateListener(new WindowStateListener() {
			public void windowStateChanged(WindowEvent e) {
				// Minimising moves the app to the tray: the icon is added and the frame hidden.
				// The isSupported guard matters because tray and trayIcon stay null when AddToTray
				// found no tray.
				if (e.getNewState() == Frame.ICONIFIED && SystemTray.isSupported()) {
					try {
						tray.add(trayIcon);
						frmDaldenorHitroTiskanje.setVisible(false);
						System.out.println("added to SystemTray");
					} catch (AWTException ex) {
						System.out.println("unable to add to tray");
					}
				}
				// State 7 gets the same handling as a plain minimise.
				if (e.getNewState() == 7 && SystemTray.isSupported()) {
					try {
						tray.add(trayIcon);
						frmDaldenorHitroTiskanje.setVisible(false);
						System.out.println("added to SystemTray");
					} catch (AWTException ex) {
						System.out.println("unable to add to system tray");
					}
				}
				if (e.getNewState() == Frame.MAXIMIZED_BOTH && SystemTray.isSupported()) {
					tray.remove(trayIcon);
					frmDaldenorHitroTiskanje.setVisible(true);
					System.out.println("Tray icon removed");
				}
				// Restoring removes the icon and shows the frame. This includes the tray's open
				// item, which sets NORMAL.
				if (e.getNewState() == Frame.NORMAL && SystemTray.isSupported()) {
					tray.remove(trayIcon);
					frmDaldenorHitroTiskanje.setVisible(true);
					System.out.println("Tray icon removed");
				}
			}
		});
		
		frmDaldenorHitroTiskanje.setTitle("Tiskomat hitro tiskanje");
		frmDaldenorHitroTiskanje.setBounds(100, 100, 523, 622);
		// Closing the window exits the process and stops the web server with it; only minimising
		// keeps the app running in the tray.
		frmDaldenorHitroTiskanje.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		tpLog = new JTextPane();
		
		JMenuBar menuBar = new JMenuBar();
		frmDaldenorHitroTiskanje.setJMenuBar(menuBar);
		
		JMenu mnDatoteka = new JMenu("Datoteka");
		menuBar.add(mnDatoteka);
		
		JMenu mnIzhod = new JMenu("Izhod");
		// An empty JMenu serves as a clickable entry, so the action comes from mouseClicked.
		mnIzhod.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				System.exit(0);
			}
		});
		mnDatoteka.add(mnIzhod);
		
		JMenu mnMoznosti = new JMenu("Možnosti");
		menuBar.add(mnMoznosti);
		
		JMenu mnZebraTest = new JMenu("Zebra test");
		mnZebraTest.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				tpLog.setText(tpLog.getText() + "Tiskam test na Zebro\n");
				App.PrintZPLII("^XA\n"
				+ "^CI28\n"
				+ "^PW300\n"
				+ "^FO10,10^A0,20^FD Tiskomat - čžšČŽŠ^FS\n"
				+ "^BY2,2,40\n"
				+ "^FO10,40^BC^FD12345678^FS\n"
				+ "^XZ");
			}
		});
		mnMoznosti.add(mnZebraTest);
		
		JMenu mnEscPosTest = new JMenu("ESC/POS test");
		mnEscPosTest.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				tpLog.setText(tpLog.getText() + "Tiskam test na ESC/POS\n");
				
				// With no printer stored this asks for "", which matches no printer and gives
				// null.
				PrintService printService = App.findPrintService(prefs.get(ESCPOSTISKALNIK, ""));
				if (printService == null) {
					tpLog.setText(tpLog.getText() + "Izberite ESC/POS tiskalnik!\n");
				} else {
					try (EscPos escpos = new EscPos(new PrinterOutputStream(printService))) {
						escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);
						escpos.writeLF("Tiskomat hitro tiskanje");
						escpos.writeLF("Test šumnikov: čžšČŽŠ");
						escpos.feed(2);
						if(prefs.getInt(App.ESCPOSTISKALNIKKODA, 1) == 1) {
							QRCode qrcode = new QRCode();
							qrcode.setSize(5);
							qrcode.setJustification(EscPosConst.Justification.Center);
							escpos.write(qrcode, "https://www.tiskomat.example");
						}
						if(prefs.getInt(App.ESCPOSTISKALNIKKODA, 1) == 2) {
							String testnaKoda = "223175087923687075112234402528973166755123456781508151013321";
							// Same split as in PrintEscpos: with the default 2, the 60 test digits
							// become two symbols of 30 digits each.
							int stCrk = 60 / prefs.getInt(App.ESCPOSTISKALNIKKODAST, 2);
							Iterable<String> result = Splitter.fixedLength(stCrk).split(testnaKoda);
							int poz = 1;
							
							String st4 = "{A4";
							if(prefs.getInt(App.ESCPOSTISKALNIKKODAST, 2) == 4) {
								st4 = "{A44";
							}
							
							BarCode barcode = new BarCode();
							barcode.setSystem(BarCode.BarCodeSystem.CODE128);
							barcode.setBarCodeSize(2, 40);
							
							for (String s : result) {
								escpos.write(barcode, st4+Integer.toString(poz)+s);
								escpos.feed(1);
								poz++;
							}
						}
						escpos.feed(5).cut(EscPos.CutMode.FULL);
					} catch (IOException e1) {
						e1.printStackTrace();
						tpLog.setText(tpLog.getText() + "Napaka pri tiskanju na ESC/POS!\n");
					}
				}
			}
		});
		mnMoznosti.add(mnEscPosTest);
		
		// Column 0 is fixed at 150 px. Row 6 stays empty as a gap before the login fields, and row
		// 10 holds the log at 300 px or more.
		frmDaldenorHitroTiskanje.getContentPane().setLayout(
				new MigLayout("", "[150px:n:150px,grow][grow]", "[][][][][][][][][][][300px:n,grow]"));

		JLabel lblA4Tiskalnik = new JLabel("A4 tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblA4Tiskalnik, "cell 0 0,alignx trailing");

		JComboBox<String> cbA4 = new JComboBox<String>(tiskalniki);
		// The listener is added before the stored value is restored below, so restoring can fire
		// it, saving and logging the same value again.
		cbA4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<String> combo = (JComboBox<String>) event.getSource();
				String selected = (String) combo.getSelectedItem();
				try {
					prefs.put(A4TISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "A4 tiskalnik nastavljen na: " + selected + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		cbA4.setSelectedItem(prefs.get(A4TISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbA4, "cell 1 0,growx");

		JLabel lblPosTiskalnik = new JLabel("POS tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblPosTiskalnik, "cell 0 1,alignx trailing");

		JComboBox<String> cbPos = new JComboBox<String>(tiskalniki);
		cbPos.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<String> combo = (JComboBox<String>) event.getSource();
				String selected = (String) combo.getSelectedItem();
				try {
					prefs.put(POSTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "POS tiskalnik nastavljen na: " + selected + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		cbPos.setSelectedItem(prefs.get(POSTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbPos, "cell 1 1,growx");
		
		JLabel lblEscPosTiskalnik = new JLabel("ESC/POS tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblEscPosTiskalnik, "cell 0 2,alignx trailing");

		JComboBox<String> cbEscPos = new JComboBox<String>(tiskalniki);
		cbEscPos.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<String> combo = (JComboBox<String>) event.getSource();
				String selected = (String) combo.getSelectedItem();
				try {
					prefs.put(ESCPOSTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "ESC/POS tiskalnik nastavljen na: " + selected + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		cbEscPos.setSelectedItem(prefs.get(ESCPOSTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbEscPos, "cell 1 2,growx");
		
		JLabel lblKoda = new JLabel("Tiskaj kodo kot");
		frmDaldenorHitroTiskanje.getContentPane().add(lblKoda, "cell 0 3,alignx trailing");

		JComboBox<Item> cbEscPosKoda = new JComboBox<Item>();
		// These ids are what is stored under ESCPOSTISKALNIKKODA: 1 prints QR, 2 prints split
		// CODE128.
		cbEscPosKoda.addItem(new Item(1, "QR"));
		cbEscPosKoda.addItem(new Item(2, "CODE128"));
		cbEscPosKoda.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<Item> combo = (JComboBox<Item>) event.getSource();
				Item selected = (Item) combo.getSelectedItem();
				try {
					prefs.putInt(ESCPOSTISKALNIKKODA, selected.getId());
					prefs.flush();
					tpLog.setText(tpLog.getText() + "ESC/POS tiskalnik tikanje kode nastavljen na: " + selected.getDescription() + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		// Selects the entry whose id equals the stored value. An unknown value leaves the first
		// entry selected.
		for (int c = 0; c < cbEscPosKoda.getItemCount(); c++){
			Item item = cbEscPosKoda.getItemAt(c);
			if (item.getId() == prefs.getInt(App.ESCPOSTISKALNIKKODA, 1)){
				cbEscPosKoda.setSelectedItem(item);
		    }
		 }
		frmDaldenorHitroTiskanje.getContentPane().add(cbEscPosKoda, "cell 1 3,growx");
		
		JLabel lblStKod = new JLabel("Tiskaj št. CODE128");
		frmDaldenorHitroTiskanje.getContentPane().add(lblStKod, "cell 0 4,alignx trailing");

		JComboBox<Item> cbEscPosStKod = new JComboBox<Item>();
		// The id is the number of CODE128 symbols; 60 divides evenly by each of 2 to 6.
		cbEscPosStKod.addItem(new Item(2, "2"));
		cbEscPosStKod.addItem(new Item(3, "3"));
		cbEscPosStKod.addItem(new Item(4, "4"));
		cbEscPosStKod.addItem(new Item(5, "5"));
		cbEscPosStKod.addItem(new Item(6, "6"));
		
		cbEscPosStKod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<Item> combo = (JComboBox<Item>) event.getSource();
				Item selected = (Item) combo.getSelectedItem();
				try {
					prefs.putInt(ESCPOSTISKALNIKKODAST, selected.getId());
					prefs.flush();
					tpLog.setText(tpLog.getText() + "ESC/POS tiskalnik tikanje št. kod nastavljen na: " + selected.getDescription() + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		for (int c = 0; c < cbEscPosStKod.getItemCount(); c++){
			Item item = cbEscPosStKod.getItemAt(c);
			if (item.getId() == prefs.getInt(App.ESCPOSTISKALNIKKODAST, 2)){
				cbEscPosStKod.setSelectedItem(item);
		    }
		 }
		frmDaldenorHitroTiskanje.getContentPane().add(cbEscPosStKod, "cell 1 4,growx");
		
		JLabel lblTiskalnikNalepk = new JLabel("Tiskalnik nalepk");
		frmDaldenorHitroTiskanje.getContentPane().add(lblTiskalnikNalepk, "cell 0 5,alignx trailing");

		JComboBox<String> cbNalepke = new JComboBox<String>(tiskalniki);
		cbNalepke.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				JComboBox<String> combo = (JComboBox<String>) event.getSource();
				String selected = (String) combo.getSelectedItem();
				try {
					prefs.put(LABELTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "Tiskalnik nalepk nastavljen na: " + selected + "\n");
				} catch(BackingStoreException ex) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		cbNalepke.setSelectedItem(prefs.get(LABELTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbNalepke, "cell 1 5,growx");
		
		JLabel lblPrijavaVDaldenor = new JLabel("Prijava v Daldenor");
		frmDaldenorHitroTiskanje.getContentPane().add(lblPrijavaVDaldenor, "cell 0 7");
		
		JLabel lblUporabniskoIme = new JLabel("Uporabniško ime");
		frmDaldenorHitroTiskanje.getContentPane().add(lblUporabniskoIme, "cell 0 8,alignx trailing");
		
		tfUporabnisko = new JTextField();
		tfUporabnisko.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					prefs.put(UPORABNISKOIME, tfUporabnisko.getText());
					prefs.flush();
					tpLog.setText(tpLog.getText() + "Uporabniško ime je bilo shranjeno\n");
				} catch (BackingStoreException be) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		tfUporabnisko.setText(prefs.get(UPORABNISKOIME, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(tfUporabnisko, "cell 1 8,growx");
		tfUporabnisko.setColumns(10);
		
		JLabel lblGeslo = new JLabel("Geslo");
		frmDaldenorHitroTiskanje.getContentPane().add(lblGeslo, "cell 0 9,alignx trailing");
		
		pfGeslo = new JPasswordField();
		pfGeslo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					prefs.put(GESLO, String.valueOf(pfGeslo.getPassword()));
					prefs.flush();
					tpLog.setText(tpLog.getText() + "Geslo je bilo shranjeno\n");
				} catch (BackingStoreException be) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		pfGeslo.setText(prefs.get(GESLO, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(pfGeslo, "cell 1 9,growx");

		tpLog.setEditable(false);
		tpLog.setAutoscrolls(true);

		frmDaldenorHitroTiskanje.getContentPane().add(tpLog, "flowy,cell 0 10 2 1,grow");
		
		
	}
	
	

	/**
	 * Index 0 is the empty string, so every combo box can show no printer; it matches the ""
	 * default used when nothing is stored. The combo boxes are built from this list once, at
	 * startup.
	 */
	public static void ListPrinters() {
		PrintService[] allPrinters = PrintServiceLookup.lookupPrintServices(null, null);
		tiskalniki = new String[allPrinters.length+1];
		tiskalniki[0] = "";

		int i = 1;
		for (PrintService printer : allPrinters) {
			tiskalniki[i] = printer.getName();
			i++;
		}
	}

	private void PozeniWebServer() {
		/**
		 * ########################################################################################
		 * Poženi web server.
		 * ########################################################################################
		 */
		Javalin app = Javalin.create(config -> {
			// Lets browser pages from other origins call these endpoints. The server listens on
			// port 7000, and the routes below are added after it has started.
			config.enableCorsForAllOrigins();
		}).events(event -> {
			event.serverStarting(() -> {
				tpLog.setText(tpLog.getText() + "Začasne datoteke: " + System.getProperty("java.io.tmpdir") + "\n");
				tpLog.setText(tpLog.getText() + "URL: " + prefs.get(QUIBIURL, "si.tiskomat.example") + "\n");
				tpLog.setText(tpLog.getText() + "Poganjam strežnik.\n");
			});
			
			event.serverStarted(() -> {
				tpLog.setText(tpLog.getText() + "Strežnik je pognan.\n");
			});
			
			event.serverStartFailed(() -> {
				tpLog.setText(tpLog.getText() + "Prišlo je do napake! Strežnik ni pognan.\n");
			});
			
			event.serverStopping(() -> {
				tpLog.setText(tpLog.getText() + "Ustavljam strežnik.\n");
			});
			
			event.serverStopped(() -> {
				tpLog.setText(tpLog.getText() + "Strežnik ustavljen.\n");
			});
		}).start(7000);

		// Test web streznika
		app.get("/", ctx -> ctx.result("Tiskomat hitro tiskanje!"));

		// Dokument
		app.get("/dokument/:id/:enostavniracun/:jezik/:upn/:geslo", ctx -> {
			// Only the exact string "1" turns a flag on, so "true" or "01" count as off. The id
			// must parse as an int, or the request fails before any download.
			boolean enostavniracun = false;
			boolean upn = false;
			if (ctx.pathParam("enostavniracun").equals("1")) {
				enostavniracun = true;
			}
			if (ctx.pathParam("upn").equals("1")) {
				upn = true;
			}
			Dokument dokument = new Dokument(Integer.parseInt(ctx.pathParam("id")), enostavniracun, ctx.pathParam("jezik"),
					upn, ctx.pathParam("geslo"));
			System.out.println(dokument.toString());
			GetPDF getPDF = new GetPDF(dokument);
			DokumentResponse dokumentResponse = getPDF.Download();
			if (dokumentResponse.isError()) {
				tpLog.setText(tpLog.getText() + "[NAPAKA] " + dokumentResponse.getMessage() + "\n");
			} else {
				tpLog.setText(tpLog.getText() + "Prejel sem datoteko: " + dokumentResponse.getDatoteka() + "\n");
				PrintDocument(dokumentResponse);
			}
			// Replies with the request as parsed, whatever the download or print outcome. Failures
			// show only in the log pane.
			ctx.json(dokument);
		});
		// This route has no upn segment, so upn stays false.
		app.get("/dokument/:id/:enostavniracun/:jezik", ctx -> {
        	boolean enostavniracun = false;
        	boolean upn = false;
        	if (ctx.pathParam("enostavniracun").equals("1")) {
        		enostavniracun = true;
        	}
        	Dokument dokument = new Dokument(Integer.parseInt(ctx.pathParam("id")), enostavniracun, ctx.pathParam("jezik"), upn);
        	System.out.println(dokument.toString());
        	GetPDF getPDF = new GetPDF(dokument);
    		DokumentResponse dokumentResponse = getPDF.Download();
    		if (dokumentResponse.isError()) {
    			tpLog.setText(tpLog.getText() + "[NAPAKA] " + dokumentResponse.getMessage() + "\n");
    		}
    		else {
    			tpLog.setText(tpLog.getText() + "Prejel sem datoteko: " + dokumentResponse.getDatoteka() + "\n");
    			PrintDocument(dokumentResponse);
    		}
            ctx.json(dokument);
        });
        // zadnji parameter je #upn#
        app.get("/dokument/:id/:enostavniracun/:jezik/:upn", ctx -> {
        	boolean enostavniracun = false;
        	boolean upn = false;
        	if (ctx.pathParam("enostavniracun").equals("1")) {
        		enostavniracun = true;
        	}
        	if (ctx.pathParam("upn").equals("1")) {
        		upn = true;
        	}
        	Dokument dokument = new Dokument(Integer.parseInt(ctx.pathParam("id")), enostavniracun, ctx.pathParam("jezik"), upn);
        	System.out.println(dokument.toString());
        	GetPDF getPDF = new GetPDF(dokument);
    		DokumentResponse dokumentResponse = getPDF.Download();
    		if (dokumentResponse.isError()) {
    			tpLog.setText(tpLog.getText() + "[NAPAKA] " + dokumentResponse.getMessage() + "\n");
    		}
    		else {
    			tpLog.setText(tpLog.getText() + "Prejel sem datoteko: " + dokumentResponse.getDatoteka() + "\n");
    			PrintDocument(dokumentResponse);
    		}
            ctx.json(dokument);
        });
        app.get("/escpos/:id", ctx -> {
        	Escpos escpos = new Escpos(Integer.parseInt(ctx.pathParam("id")));
        	System.out.println(escpos.toString());
        	GetEscpos getEscpos = new GetEscpos(escpos);
    		EscposResponse escposResponse = getEscpos.Download();
    		if (escposResponse.isError()) {
    			tpLog.setText(tpLog.getText() + "[NAPAKA] " + escposResponse.getMessage() + "\n");
    		}
    		else {
    			tpLog.setText(tpLog.getText() + "Prejel sem ESC/POS sekvenco." + "\n");
    			PrintEscpos(escposResponse.getMessage());
    		}
            ctx.json(escpos);
        });
        app.post("/nalepke/zpl/:id/:model", ctx -> {
        	// Same as the route below, but without a password and without rows.
        	Nalepka nalepka = new Nalepka(Integer.parseInt(ctx.pathParam("id")), ctx.pathParam("model"), Integer.parseInt(ctx.formParam("data[Nalepke][naziv]")), Integer.parseInt(ctx.formParam("data[Nalepke][kolicina]")), ctx.formParam("data[Nalepke][dodatnopolje]"));
        	GetZPL getZPL = new GetZPL(nalepka);
    		NalepkaResponse nalepkaResponse = getZPL.Download();
    		if (nalepkaResponse.isError()) {
    			tpLog.setText(tpLog.getText() + "[NAPAKA] " + nalepkaResponse.getMessage() + "\n");
    		}
    		else {
    			tpLog.setText(tpLog.getText() + "Prejel sem nalepko - tiskam.\n");
    			PrintZPLII(nalepkaResponse.getNalepka());
    		}
            ctx.json(nalepka);
        });

		app.get("/escpos/:id/:geslo", ctx -> {
			tpLog.setText(tpLog.getText() + "Pošiljam zahtevek za ESC/POS sekvenco.\n");
			// The password travels as the last path segment.
			Escpos escpos = new Escpos(Integer.parseInt(ctx.pathParam("id")), ctx.pathParam("geslo"));
			System.out.println(escpos.toString());
			long startTime = System.currentTimeMillis();
			GetEscpos getEscpos = new GetEscpos(escpos);
			EscposResponse escposResponse = getEscpos.Download();
			long endTime = System.currentTimeMillis();
			System.out.println("That took " + (endTime - startTime) + " milliseconds");
			if (escposResponse.isError()) {
				tpLog.setText(tpLog.getText() + "[NAPAKA] " + escposResponse.getMessage() + "\n");
			} else {
				PrintEscpos(escposResponse.getMessage());
			}
			ctx.json(escpos);
		});

		app.post("/nalepke/zpl/:id/:model/:geslo", ctx -> {
			
			// naziv and kolicina must be integer form fields; Integer.parseInt throws on a missing
			// (null) or non-numeric value.
			Nalepka nalepka = new Nalepka(Integer.parseInt(ctx.pathParam("id")), ctx.pathParam("model"),
					Integer.parseInt(ctx.formParam("data[Nalepke][naziv]")),
					Integer.parseInt(ctx.formParam("data[Nalepke][kolicina]")),
					ctx.formParam("data[Nalepke][dodatnopolje]"), ctx.pathParam("geslo"));
			
			// Vrstice
			Pattern pattern = Pattern.compile("data\\[Vrstica\\]\\[\\d*\\]\\[kolicina\\]", Pattern.CASE_INSENSITIVE);
			// The first run of digits in a matching key is the row index, e.g.
			// data[Vrstica][12][kolicina] adds row "12". The prefix holds no digits, so nothing
			// earlier can be picked up.
			Pattern patternId = Pattern.compile("\\d+", Pattern.CASE_INSENSITIVE);
			Iterator<Map.Entry<String, List<String>>> iter = ctx.formParamMap().entrySet().iterator();
			iter.forEachRemaining(it -> {
				Matcher matcher = pattern.matcher(it.getKey());
				// \d* also accepts an empty index such as data[Vrstica][][kolicina]. That key
				// matches here but has no digits, so the next check skips it. find also accepts
				// the pattern inside a longer key.
				if(matcher.find()) {
					Matcher matcherId = patternId.matcher(it.getKey());
					if(matcherId.find()) {
						// The quantity is the field's first value. A non-numeric value throws
						// NumberFormatException and ends the request before any label is fetched.
						nalepka.addVrstica(matcherId.group(), Integer.parseInt(ctx.formParam(it.getKey())));
					}
				}
			});

			GetZPL getZPL = new GetZPL(nalepka);
			NalepkaResponse nalepkaResponse = getZPL.Download();
			if (nalepkaResponse.isError()) {
				tpLog.setText(tpLog.getText() + "[NAPAKA] " + nalepkaResponse.getMessage() + "\n");
			} else {
				tpLog.setText(tpLog.getText() + "Prejel sem nalepko - tiskam.\n");
				PrintZPLII(nalepkaResponse.getNalepka());
			}
			ctx.json(nalepka);
		});
	}
	
	/**
	 * ########################################################################################
	 * Tiskanje
	 * ########################################################################################
	 */
	private static void preheatRenderer(PDDocument document) throws IOException
	{
		// Renders the first page at 300 DPI and discards the image. It runs inside the caller's
		// try, so a document with no pages or a first page that cannot be rendered is logged there
		// and never reaches the printer.
		PDFRenderer renderer = new PDFRenderer(document);
		renderer.renderImageWithDPI(0, 300); 
	}
	
	private static void PrintDocument(DokumentResponse dokumentResponse) throws InvalidPasswordException, IOException, PrinterException {
		String saveDir = System.getProperty("java.io.tmpdir");
		// The file is looked up by the response's name in java.io.tmpdir, the folder logged at
		// server start. Loading happens before the try, so a missing or unreadable file goes up to
		// the HTTP handler and leaves nothing to close.
		PDDocument document = Loader.loadPDF(new File(saveDir + File.separator + dokumentResponse.getDatoteka()));

		PrintService myPrintService;
		// Simple receipts go to the POS printer, scaled to the first page's size. Everything else
		// goes to the A4 printer, with each page at its own size.
		if (dokumentResponse.enostavniracun) {
			myPrintService = findPrintService(prefs.get(POSTISKALNIK, ""));
		} else {
			myPrintService = findPrintService(prefs.get(A4TISKALNIK, ""));
		}

		try {
			preheatRenderer(document);
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(myPrintService);
			
            // attach the pdf to the printer job
			if(dokumentResponse.enostavniracun) {
				PDFPrintable printable = new PDFPrintable(document, Scaling.SCALE_TO_FIT);
				job.setPrintable(printable);
				// Replaces the printable set just above with one bound to a page format taken from
				// the document.
				setupPageFormat(document, job);
			} else {
				job.setPageable(new PDFPageable(document));
			}
            job.setJobName(dokumentResponse.getDatoteka());
            job.print();
		} catch (Exception e) {
			logError("Napaka! Dokumenta ni mogoče natisniti.", e);
		} finally {
			// Runs after success or failure, so a loaded PDF is always closed.
			document.close();
			tpLog.setText(tpLog.getText() + "Sem zaprl dokument.\n");
		}
	}
	
    private static void setupPageFormat(PDDocument document, PrinterJob job) {
        PageFormat pageFormat = new PageFormat();
        PDPage page = document.getPage(0);
        // The paper takes the first page's media box in points, which match Java2D's 1/72-inch
        // paper units. A page 226.8 points wide gives paper about 80 mm wide. Every page prints on
        // this one size.
        PDRectangle cropBox = page.getMediaBox();

        pageFormat.setOrientation(PageFormat.PORTRAIT);

        Paper paper = pageFormat.getPaper();
        paper.setSize(cropBox.getWidth(), cropBox.getHeight());

        // The imageable area is the whole sheet, so no margin is reserved and SCALE_TO_FIT fills
        // the paper.
        paper.setImageableArea(
                0, 0,
                paper.getWidth(), paper.getHeight());
        pageFormat.setPaper(paper);

        PDFPrintable printable;
		try {
			printable = new PDFPrintable(document, Scaling.SCALE_TO_FIT);
			job.setPrintable(printable, pageFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private static void logError(String message, Exception e) {
    	tpLog.setText(tpLog.getText() + message + "\n");
    	tpLog.setText(tpLog.getText() + "Detail: " + e.getLocalizedMessage() + "\n");
    }

	private static void PrintEscpos(String s) {
		long startTime = System.currentTimeMillis();
		// Times the whole call, including the printer lookup. startTime is reused for each
		// separate step.
		long ztiskanja = System.currentTimeMillis();
		PrintService myPrintService = findPrintService(prefs.get(ESCPOSTISKALNIK, ""));
		long endTime = System.currentTimeMillis();
		System.out.println("Iskanje tiskalnika: " + (endTime - startTime) + " milliseconds");
		
		if (myPrintService == null) {
			tpLog.setText(tpLog.getText() + "Izberite ESC/POS tiskalnik!\n");
			return;
		} else {
			// Splits on \r\n, \n or a lone \r, so each source line prints as one line whatever its
			// line endings.
			String[] lines = s.split("\\r?\\n|\\r");
			
			EscPos escpos;
			startTime = System.currentTimeMillis();
			// try-with-resources closes the printer stream after the final feed and cut, and also
			// when a write fails. An IOException stops the remaining lines and is only logged.
			try (PrinterOutputStream printerOutputStream = new PrinterOutputStream(myPrintService)) {
				endTime = System.currentTimeMillis();
				System.out.println("Povezava s tiskalnikom: " + (endTime - startTime) + " milliseconds");
				
				escpos = new EscPos(printerOutputStream);
				// The CP852 table is selected before any text, so that č, ž and š print. The test
				// menu uses the same table.
				escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);
				for (String l : lines) {
					if (l.contains("QRKODA")) {									
						// Setting 1 prints one QR symbol and 2 prints the split CODE128 symbols.
						// Any other stored value prints nothing for the marked line.
						if(prefs.getInt(App.ESCPOSTISKALNIKKODA, 1) == 1) {
							QRCode qrcode = new QRCode();
							qrcode.setSize(5);
							qrcode.setJustification(EscPosConst.Justification.Center);
							// The payload lies between "QRKODA[" and "]QRKODA"; the 7 skips the
							// length of "QRKODA[". A marked line must hold both markers, or
							// indexOf yields -1 and substring throws, which the IOException catch
							// below does not take. Text around the markers on that line is not
							// printed.
							escpos.write(qrcode, l.substring(l.indexOf("QRKODA[") + 7, l.indexOf("]QRKODA")));
						}
						if(prefs.getInt(App.ESCPOSTISKALNIKKODA, 1) == 2) {
							String testnaKoda = l.substring(l.indexOf("QRKODA[") + 7, l.indexOf("]QRKODA"));
							// Each CODE128 symbol carries stCrk characters. For a 60-character
							// code the setting picks the symbol count: 2 gives 30 characters each,
							// 4 gives 15, 6 gives 10. Other lengths still split into stCrk-sized
							// pieces, with the last one shorter when the length is not a multiple.
							int stCrk = 60 / prefs.getInt(App.ESCPOSTISKALNIKKODAST, 2);
							Iterable<String> result = Splitter.fixedLength(stCrk).split(testnaKoda);
							int poz = 1;

							// Every symbol starts with this prefix followed by its 1-based
							// position, so three symbols begin "{A41", "{A42" and "{A43". The
							// setting 4 switches to the longer "{A44" prefix.
							String st4 = "{A4";
							if (prefs.getInt(App.ESCPOSTISKALNIKKODAST, 2) == 4) {
								st4 = "{A44";
							}

							BarCode barcode = new BarCode();
							barcode.setSystem(BarCode.BarCodeSystem.CODE128);
							barcode.setBarCodeSize(2, 40);

							for (String s1 : result) {
								escpos.write(barcode, st4 + Integer.toString(poz) + s1);
								escpos.feed(1);
								poz++;
							}
						}
					} else {
						escpos.writeLF(l);
					}
				}
				escpos.feed(5).cut(EscPos.CutMode.FULL);
			} catch (IOException e) {
				e.printStackTrace();
				tpLog.setText(tpLog.getText() + "Napaka pri tiskanju na ESC/POS!\n");
			}
		}
		long ktiskanja = System.currentTimeMillis();
		System.out.println("Trajanje tiskanja: " + (ktiskanja - ztiskanja) + " milliseconds");
	}

	private static void PrintZPLII(String s) {
		PrintService myPrintService = findPrintService(prefs.get(LABELTISKALNIK, ""));

		if (myPrintService == null) {
			tpLog.setText(tpLog.getText() + "Izberite tiskalnik!\n");
		} else {
			DocPrintJob job;
			try {
				job = myPrintService.createPrintJob();
				// The label goes out as UTF-8 bytes; the test label sets ^CI28 before its accented
				// text.
				InputStream is = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
				DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
				SimpleDoc d = new SimpleDoc(is, flavor, null);

				// The watcher is attached before print so that no job event is missed. waitForDone
				// then blocks the caller until done is set; the caller is the HTTP handler, or the
				// Swing event thread for the test menu.
				PrintJobWatcher pjDone = new PrintJobWatcher(job);
				job.print(d, null);
				pjDone.waitForDone();
				is.close();

			} catch (PrintException | IOException e) {
				e.printStackTrace();
				logError("Napaka! Nalepke ni mogoče natisniti.", e);
			}
		}
	}

	/**
	 * done is read and waited on under the watcher's own lock. Whatever sets it must hold that
	 * lock and call notify, or waitForDone never returns.
	 */
	static class PrintJobWatcher {
		boolean done = false;

		PrintJobWatcher(DocPrintJob job) {
			job.addPrintJobListener(new AppPrintJobWatcherClosure(this));
		}

		public synchronized void waitForDone() {
			try {
				while (!done) {
					wait();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Printers are looked up again on every call, so a stored name is found as long as that
	 * printer still exists. The service name is trimmed before comparing. No match returns null,
	 * which the ESC/POS and label paths report as no printer chosen.
	 */
	private static PrintService findPrintService(String printerName) {
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

		for (PrintService printService : printServices) {
			if (printService.getName().trim().equals(printerName)) {
				return printService;
			}
		}

		return null;
	}
	
	private class SwingAction extends AbstractAction {
		public SwingAction() {
			putValue(NAME, "SwingAction");
			putValue(SHORT_DESCRIPTION, "Some short description");
		}
		public void actionPerformed(ActionEvent e) {
		}
	}
}
