package si.daldenor.net.hitrotiskanje;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;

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
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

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

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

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
    private JTextField tfUproabnisko;
    private static JTextPane tpLog;
	
	static final String A4TISKALNIK = "a4_tiskalnik";
	static final String POSTISKALNIK = "pos_tiskalnik";
	static final String ESCPOSTISKALNIK = "escpos_tiskalnik";
	static final String LABELTISKALNIK = "label_tiskalnik";
	
	public static final String UPORABNISKOIME = "daldenor_uporabniskoime";
	public static final String GESLO = "daldenor_geslo";
	
	static String [] tiskalniki; 
	static Preferences prefs = Preferences.userNodeForPackage(App.class);
	
	
	TrayIcon trayIcon;
	SystemTray tray;
	
	/**
	 * Launch the application.
	 */	
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					App window = new App();
					window.frmDaldenorHitroTiskanje.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 * @throws IOException 
	 */
	public App() throws IOException {
		try {
		    UIManager.setLookAndFeel(
		        UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		} catch (InstantiationException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
		    e.printStackTrace();
		}
		ListPrinters();
		initialize();
		AddToTray();
        PozeniWebServer();
	}
	
	private void AddToTray() throws IOException {
		if (SystemTray.isSupported()) {
            // get the SystemTray instance
            System.out.println("system tray supported");
            tray = SystemTray.getSystemTray();
            // load an image
            Image image = ImageIO.read(getClass().getResource("/daldenor-ikona.png"));
 
            ActionListener exitListener = new ActionListener() {
 
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Exiting....");
                    System.exit(0);
                }
            };
            PopupMenu popup = new PopupMenu();
            MenuItem defaultItem = new MenuItem("Izhod");
            defaultItem.addActionListener(exitListener);
            popup.add(defaultItem);
            defaultItem = new MenuItem("Odpri Daldenor hitro tiskanje");
            defaultItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frmDaldenorHitroTiskanje.setVisible(true);
                    frmDaldenorHitroTiskanje.setExtendedState(JFrame.NORMAL);
                }
            });
            popup.add(defaultItem);
 
            trayIcon = new TrayIcon(image, "Daldenor hitro tiskanje", popup);
            trayIcon.setImageAutoSize(true);
        } else {
            System.out.println("system tray not supported");
        }
		
	}

	/**
	 * Initialize the contents of the frame.
	 * @throws IOException 
	 */
	private void initialize() throws IOException {
		frmDaldenorHitroTiskanje = new JFrame();
		frmDaldenorHitroTiskanje.setIconImage(ImageIO.read(getClass().getResource("/daldenor-ikona.png")));
		frmDaldenorHitroTiskanje.addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                 
                //define actions when windows state changes 
                 
                //when minimizing the JFrame
                if(e.getNewState() == Frame.ICONIFIED) {
                    try {
                        tray.add(trayIcon);
                        frmDaldenorHitroTiskanje.setVisible(false);
                        System.out.println("added to SystemTray");
                    } catch (AWTException ex) {
                        System.out.println("unable to add to tray");
                    }
                }
                 
                //when minimizing a maximized JFrame
                if(e.getNewState()==7) {
                    try{
                        tray.add(trayIcon);
                        frmDaldenorHitroTiskanje.setVisible(false);
                        System.out.println("added to SystemTray");
                    }catch(AWTException ex){
                        System.out.println("unable to add to system tray");
                    }
                }
                 
                //when the JFrame is maximized
                if(e.getNewState()==Frame.MAXIMIZED_BOTH) {
                    tray.remove(trayIcon);
                    frmDaldenorHitroTiskanje.setVisible(true);
                    System.out.println("Tray icon removed");
                }
                 
                //reopening the application from SystemTray
                if(e.getNewState()==Frame.NORMAL) {
                    tray.remove(trayIcon);
                    frmDaldenorHitroTiskanje.setVisible(true);
                    System.out.println("Tray icon removed");
                }
            }
        });
		frmDaldenorHitroTiskanje.setTitle("Daldenor hitro tiskanje");
		frmDaldenorHitroTiskanje.setBounds(100, 100, 523, 622);
		frmDaldenorHitroTiskanje.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		tpLog = new JTextPane();
		
		JMenuBar menuBar = new JMenuBar();
		frmDaldenorHitroTiskanje.setJMenuBar(menuBar);
		
		JMenu mnDatoteka = new JMenu("Datoteka");
		menuBar.add(mnDatoteka);
		
		JMenu mnIzhod = new JMenu("Izhod");
		mnIzhod.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				System.exit(0);
			}
		});
		mnDatoteka.add(mnIzhod);
		
		JMenu mnZebra = new JMenu("Možnosti");
		menuBar.add(mnZebra);
		
		JMenu mnZebraTest = new JMenu("Zebra test");
		mnZebraTest.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				tpLog.setText(tpLog.getText() + "Tiskam test na Zebro\n");
				PrintZPLII("^XA\n^CI28\n^PW300\n^FO10,10^A0,20^FD Daldenor - čžšČŽŠ^FS\n^BY2,2,40\n^FO10,40^BC^FD12345678^FS\n^XZ");
			}
		});
		mnZebra.add(mnZebraTest);
		
		JMenu mnEscPosTest = new JMenu("ESC/POS test");
		mnEscPosTest.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
					tpLog.setText(tpLog.getText() + "Tiskam test na ESC/POS\n");
					final PrintService printService = findPrintService(prefs.get(ESCPOSTISKALNIK, ""));
					if (printService == null) {
						tpLog.setText(tpLog.getText() + "Izberite ESC/POS tiskalnik!\n");
					}
					else {
						try { 
							PrinterOutputStream printerOutputStream = new PrinterOutputStream(printService);
							EscPos escpos = new EscPos(printerOutputStream);
							escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);
							escpos.writeLF("Daldenor hitro tiskanje");
							escpos.writeLF("Test šumnikov: čžšČŽŠ");
							QRCode qrcode = new QRCode();
							qrcode.setSize(5);
							qrcode.setJustification(EscPosConst.Justification.Center);
							escpos.write(qrcode, "http://www.tiskanje.example");
							escpos.feed(3).cut(EscPos.CutMode.FULL);
							escpos.close();
						}
						catch (IOException e1) {
							e1.printStackTrace();
							tpLog.setText(tpLog.getText() + "Napaka pri tiskanju na ESC/POS!\n");
						}
					}
				}
		});
		mnZebra.add(mnEscPosTest);
		
		frmDaldenorHitroTiskanje.getContentPane().setLayout(new MigLayout("", "[150px:n:150px,grow][grow]", "[][][][][][][][][300px:n,grow]"));
		
		
		JLabel lblNewLabel = new JLabel("A4 tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblNewLabel, "cell 0 0,alignx trailing");
		
		JComboBox cbA4 = new JComboBox(tiskalniki);
		cbA4.addActionListener (new ActionListener () {
	        public void actionPerformed(ActionEvent event) {
	            JComboBox<?> combo = (JComboBox<?>) event.getSource();
	            String selected = (String) combo.getSelectedItem();
	            try {
					prefs.put(A4TISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "A4 tiskalnik nastavljen na: " + selected + "\n");
				} catch (BackingStoreException e) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
	        }
	    });
		cbA4.setSelectedItem(prefs.get(A4TISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbA4, "cell 1 0,growx");
		
		JLabel lblNewLabel_1 = new JLabel("POS tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblNewLabel_1, "cell 0 1,alignx trailing");
		
		JComboBox cbPos = new JComboBox(tiskalniki);
		cbPos.addActionListener (new ActionListener () {
	        public void actionPerformed(ActionEvent event) {
	            JComboBox<?> combo = (JComboBox<?>) event.getSource();
	            String selected = (String) combo.getSelectedItem();
	            try {
					prefs.put(POSTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "POS tiskalnik nastavljen na: " + selected + "\n");
				} catch (BackingStoreException e) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
	        }
	    });
		cbPos.setSelectedItem(prefs.get(POSTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbPos, "cell 1 1,growx");
		
		JLabel lblNewLabel_2 = new JLabel("ESC/POS tiskalnik");
		frmDaldenorHitroTiskanje.getContentPane().add(lblNewLabel_2, "cell 0 2,alignx trailing");
		
		JComboBox cbEscPos = new JComboBox(tiskalniki);
		cbEscPos.addActionListener (new ActionListener () {
	        public void actionPerformed(ActionEvent event) {
	            JComboBox<?> combo = (JComboBox<?>) event.getSource();
	            String selected = (String) combo.getSelectedItem();
	            try {
					prefs.put(ESCPOSTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "ESC/POS tiskalnik nastavljen na: " + selected + "\n");
				} catch (BackingStoreException e) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
	        }
	    });
		cbEscPos.setSelectedItem(prefs.get(ESCPOSTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbEscPos, "cell 1 2,growx");
		
		JLabel lblTiskalnikNalepk = new JLabel("Tiskalnik nalepk");
		frmDaldenorHitroTiskanje.getContentPane().add(lblTiskalnikNalepk, "cell 0 3,alignx trailing");
		
		JComboBox<String> cbNalepke = new JComboBox(tiskalniki);
		cbNalepke.addActionListener (new ActionListener () {
	        public void actionPerformed(ActionEvent event) {
	            JComboBox<?> combo = (JComboBox<?>) event.getSource();
	            String selected = (String) combo.getSelectedItem();
	            try {
					prefs.put(LABELTISKALNIK, selected);
					prefs.flush();
					tpLog.setText(tpLog.getText() + "Tiskalnik nalepk nastavljen na: " + selected + "\n");
				} catch (BackingStoreException e) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
	        }
	    });
		cbNalepke.setSelectedItem(prefs.get(LABELTISKALNIK, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(cbNalepke, "cell 1 3,growx");
		
		JLabel lblPrijavaVDaldenor = new JLabel("Prijava v Daldenor");
		frmDaldenorHitroTiskanje.getContentPane().add(lblPrijavaVDaldenor, "cell 0 5");
		
		JLabel lblUporabnikoIme = new JLabel("Uporabniško ime");
		frmDaldenorHitroTiskanje.getContentPane().add(lblUporabnikoIme, "cell 0 6,alignx trailing");
		
		tfUproabnisko = new JTextField();
		tfUproabnisko.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					prefs.put(UPORABNISKOIME, tfUproabnisko.getText());
					prefs.flush();
					tpLog.setText(tpLog.getText() + "Uporabniško ime je bilo shranjeno\n");
				} catch (BackingStoreException be) {
					tpLog.setText(tpLog.getText() + "Napaka pri shranjevanju nastavitev!\n");
				}
			}
		});
		tfUproabnisko.setText(prefs.get(UPORABNISKOIME, ""));
		frmDaldenorHitroTiskanje.getContentPane().add(tfUproabnisko, "cell 1 6,growx");
		tfUproabnisko.setColumns(10);
		
		JLabel lblGeslo = new JLabel("Geslo");
		frmDaldenorHitroTiskanje.getContentPane().add(lblGeslo, "cell 0 7,alignx trailing");
		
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
		frmDaldenorHitroTiskanje.getContentPane().add(pfGeslo, "cell 1 7,growx");
		
		tpLog.setEditable(false);
		frmDaldenorHitroTiskanje.getContentPane().add(tpLog, "flowy,cell 0 8 2 1,grow");
	}
	
	public static void ListPrinters() {
		PrintService[] allPrinters = PrintServiceLookup.lookupPrintServices(null, null);
		tiskalniki = new String[allPrinters.length+1];
		tiskalniki[0] = "";
		int i = 1;
		for (PrintService printer : allPrinters) {
			tiskalniki[i] = printer.getName();
			i = i + 1;
		}
	}
	
	private void PozeniWebServer() {
		Javalin app = Javalin.create(config -> {
            config.enableCorsForAllOrigins();
        })
		.events(event -> {
        	event.serverStarting(() -> { 
        		tpLog.setText(tpLog.getText() + "Začasne datoteke: " + System.getProperty("java.io.tmpdir") + "\n");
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
        }).start(7000);;
        app.get("/", ctx -> ctx.result("Daldenor hitro tiskanje!"));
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
	}
	
	private static void PrintDocument(DokumentResponse dokumentResponse) throws InvalidPasswordException, IOException, PrinterException {
		String saveDir = System.getProperty("java.io.tmpdir");
		PDDocument document = PDDocument.load(new File(saveDir + File.separator + dokumentResponse.getDatoteka()));
		if (dokumentResponse.enostavniracun) {
			PrintService myPrintService = findPrintService(prefs.get(POSTISKALNIK, ""));
			try {
				PDFPrintable printable = new PDFPrintable(document, Scaling.SCALE_TO_FIT);
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPrintService(myPrintService);
				PageFormat pageFormat = new PageFormat();
				pageFormat.setOrientation(PageFormat.PORTRAIT);    //orientation is portrait
				// set paper size to what the pdf sets it
				Paper p = pageFormat.getPaper();
				p.setSize(document.getPage(0).getMediaBox().getWidth(), document.getPage(0).getMediaBox().getHeight());
				p.setImageableArea(0.0, 0.0, p.getWidth(), p.getHeight());
				pageFormat.setPaper(p);
				job.setPrintable(printable,
				job.validatePage(pageFormat));
				job.print();
			}
			catch(Exception e) {
				tpLog.setText(tpLog.getText() + "Napaka! Dokumenta ni mogoče natisniti. Prosim preverite, ali imate pravilno nastavljen tiskalnik, ter če je le-ta vključen.\n");
				tpLog.setText(tpLog.getText() + e.getLocalizedMessage() + "\n");
			}
		}
		else {
			PrintService myPrintService = findPrintService(prefs.get(A4TISKALNIK, ""));
			try {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPageable(new PDFPageable(document));
				job.setPrintService(myPrintService);
				job.print();
			}
			catch(Exception e) {
				tpLog.setText(tpLog.getText() + "Napaka! Dokumenta ni mogoče natisniti. Prosim preverite, ali imate pravilno nastavljen tiskalnik, ter če je le-ta vključen.\n");
			}
		}
		document.close();
	}
	
	private static void PrintEscpos (String s) {
		final PrintService myPrintService = findPrintService(prefs.get(ESCPOSTISKALNIK, ""));
		if (myPrintService == null) {
			tpLog.setText(tpLog.getText() + "Izberite ESC/POS tiskalnik!\n");
		}
		else {
			String[] lines = s.split("\\r?\\n|\\r");
			final PrintService printService = findPrintService(prefs.get(ESCPOSTISKALNIK, ""));
			if (printService == null) {
				tpLog.setText(tpLog.getText() + "Izberite ESC/POS tiskalnik!\n");
			}
			else {
				try { 
					PrinterOutputStream printerOutputStream = new PrinterOutputStream(printService);
					EscPos escpos = new EscPos(printerOutputStream);
					escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP852_Latin2);
					for (String line : lines) {
						// Če ima obdelana vrstica v sebi "QRKODA", potem je za zakodirat v QR kodo
						// Z izrazom line.substring() izrežemo niz, ki ga kodiramo, torej vse med "QRKODA[" in "]QRKODA"
						if (line.contains("QRKODA")) {
							QRCode qrcode = new QRCode();
							qrcode.setSize(5);
							qrcode.setJustification(EscPosConst.Justification.Center);
							escpos.write(qrcode, line.substring(line.indexOf("QRKODA[") + "QRKODA[".length(), line.indexOf("]QRKODA")));
						}
						else {
							escpos.writeLF(line);
						}
					}
					escpos.feed(3).cut(EscPos.CutMode.FULL);
					escpos.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
					tpLog.setText(tpLog.getText() + "Napaka pri tiskanju na ESC/POS!\n");
				}
			}
		}
	}
	
	private static void PrintZPLII (String s) {
		final PrintService myPrintService = findPrintService(prefs.get(LABELTISKALNIK, ""));
		if (myPrintService == null) {
			tpLog.setText(tpLog.getText() + "Izberite tiskalnik!\n");
		}
		else {
			try {
				DocPrintJob job = myPrintService.createPrintJob();
				byte[] bytes = s.getBytes();
				InputStream is = new ByteArrayInputStream(bytes);
		 		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		 		SimpleDoc doc = new SimpleDoc(is, flavor, null);
		 	 
				PrintJobWatcher pjDone = new PrintJobWatcher(job);
				
				job.print(doc, null);
				pjDone.waitForDone();
				is.close();
			} 
			catch (PrintException | IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	static class PrintJobWatcher {
	    // true iff it is safe to close the print job's input stream
	    boolean done = false;
	 
	    PrintJobWatcher(DocPrintJob job) {
	     // Add a listener to the print job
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
