/*
 * End-to-end checks of the running desktop program's window, tray icon and HTTP root. Every test
 * shares one instance, started once through Program.zazeni. Tests find widgets by their label text
 * and change them on the event dispatch thread. They then read back the stored preferences, the
 * log text, or the print job files that appear in the spool directory. Several tests change shared
 * preferences and put them back in finally blocks, because all test classes see the same program
 * and the same stored settings.
 */
package si.daldenor.net.hitrotiskanje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OknoTest {

	@BeforeAll
	static void zazeni() throws Exception {
		Program.zazeni();
	}

	@Test
	void zagonOdpreOknoVTrayuSTiskalnikiInStreznikom() throws Exception {
		assertTrue(Program.zacetekVTrayu);
		// The expected list starts with an empty entry because each printer combo box must show a
		// blank choice before the system printers, in lookup order.
		List<String> sistemski = new ArrayList<>(List.of(""));
		for (PrintService p : PrintServiceLookup.lookupPrintServices(null, null)) {
			sistemski.add(p.getName());
		}
		// The four named queues must exist for the printing tests to work; the failure message
		// lists what was actually found.
		assertTrue(sistemski.containsAll(List.of("A4", "POS", "ESCPOS", "Zebra")), sistemski.toString());
		for (String oznaka : List.of("A4 tiskalnik", "POS tiskalnik", "ESC/POS tiskalnik", "Tiskalnik nalepk")) {
			JComboBox<?> cb = (JComboBox<?>) Program.polje(oznaka);
			List<Object> prikazani = new ArrayList<>();
			for (int i = 0; i < cb.getItemCount(); i++) {
				prikazani.add(cb.getItemAt(i));
			}
			assertEquals(sistemski, prikazani, oznaka);
		}
		// The server answers GET on the root path with a fixed greeting, so this also proves the
		// embedded server started.
		assertEquals("Tiskomat hitro tiskanje!", Program.get("/").body());
	}

	@Test
	void izbraniTiskalnikSeShraniInPokazeObZagonu() throws Exception {
		String[][] polja = { { "A4 tiskalnik", App.A4TISKALNIK, "A4", "A4 tiskalnik nastavljen na: " },
				{ "POS tiskalnik", App.POSTISKALNIK, "POS", "POS tiskalnik nastavljen na: " },
				{ "ESC/POS tiskalnik", App.ESCPOSTISKALNIK, "ESCPOS", "ESC/POS tiskalnik nastavljen na: " },
				{ "Tiskalnik nalepk", App.LABELTISKALNIK, "Zebra", "Tiskalnik nalepk nastavljen na: " } };
		for (String[] p : polja) {
			@SuppressWarnings("unchecked")
			JComboBox<String> cb = (JComboBox<String>) Program.polje(p[0]);
			// Picks a printer that differs from the current one (POS for the A4 field, A4 for the
			// others), so the selection really changes and a save is triggered.
			String drugi = "A4".equals(p[2]) ? "POS" : "A4";
			assertEquals(p[2], cb.getSelectedItem(), p[0]);
			// invokeAndWait returns after the selection change has run on the EDT; the test relies
			// on the preference and log being written inside that call.
			Program.naEDT(() -> cb.setSelectedItem(drugi));
			assertEquals(drugi, App.prefs.get(p[1], null));
			assertTrue(Program.log().endsWith(p[3] + drugi + "\n"), p[0]);
			// Restores the original printer so later tests still print to the expected queue.
			Program.naEDT(() -> cb.setSelectedItem(p[2]));
			assertEquals(p[2], App.prefs.get(p[1], null));
		}
	}

	@Test
	void nastavitveKodeSeShraniInPokazejoObZagonu() throws Exception {
		JComboBox<?> koda = (JComboBox<?>) Program.polje("Tiskaj kodo kot");
		JComboBox<?> stKod = (JComboBox<?>) Program.polje("Tiskaj št. CODE128");
		// Program.zazeni stored code type 2 and count 3 before launch, so the window must show
		// CODE128 and 3 taken from preferences.
		assertEquals("CODE128", koda.getSelectedItem().toString());
		assertEquals("3", stKod.getSelectedItem().toString());
		// Worked values from the asserts below: index 0 of the code list is stored as 1 and logged
		// as QR, and index 4 of the count list is stored as 6.
		Program.naEDT(() -> koda.setSelectedIndex(0));
		Program.naEDT(() -> stKod.setSelectedIndex(4));
		assertEquals(1, App.prefs.getInt(App.ESCPOSTISKALNIKKODA, 0));
		assertEquals(6, App.prefs.getInt(App.ESCPOSTISKALNIKKODAST, 0));
		assertTrue(Program.log().contains("ESC/POS tiskalnik tikanje kode nastavljen na: QR\n"));
		assertTrue(Program.log().endsWith("ESC/POS tiskalnik tikanje št. kod nastavljen na: 6\n"));
	}

	@Test
	void zebraTestNatisneNalepko() throws Exception {
		// Snapshot of the existing job files taken before the click, so natisnjeno can pick out
		// exactly the one new job.
		Set<String> pred = Program.posli();
		Program.klikni("Zebra test");
		// Label output is compared as UTF-8 text, so the accented letters must survive byte for
		// byte.
		String zpl = new String(Program.natisnjeno(pred, "Zebra"), "UTF-8");
		assertTrue(zpl.startsWith("^XA\n^CI28\n"), zpl);
		assertTrue(zpl.contains("^FD Tiskomat - čžšČŽŠ^FS\n^BY2,2,40\n^FO10,40^BC^FD12345678^FS\n^XZ"), zpl);
	}

	@Test
	void escposTestNatisneRacunSCode128Kosi() throws Exception {
		// Code type 2, shown as CODE128, with a count of 4 makes the test receipt carry four
		// barcode chunks instead of a QR code.
		App.prefs.putInt(App.ESCPOSTISKALNIKKODA, 2);
		App.prefs.putInt(App.ESCPOSTISKALNIKKODAST, 4);
		Set<String> pred = Program.posli();
		Program.klikni("ESC/POS test");
		// Receipt bytes are decoded as IBM852 so the accented lines can be compared as text.
		String racun = new String(Program.natisnjeno(pred, "ESCPOS"), Program.CP852);
		assertTrue(racun.contains("Tiskomat hitro tiskanje\n"), racun);
		assertTrue(racun.contains("Test šumnikov: čžšČŽŠ\n"), racun);
		assertFalse(racun.contains("\u001d(k"), "QR koda");
		// Each match captures a chunk's position digit and fifteen data digits; four chunks of
		// fifteen make up the 60-digit string checked below.
		Matcher kos = Pattern.compile("\u001dkI.\\{A44(\\d)(\\d{15})").matcher(racun);
		StringBuilder koda = new StringBuilder();
		for (int poz = 1; poz <= 4; poz++) {
			assertTrue(kos.find(), racun);
			assertEquals(Integer.toString(poz), kos.group(1));
			koda.append(kos.group(2));
		}
		// No fifth chunk may follow, so the count preference was honoured exactly.
		assertFalse(kos.find());
		assertEquals("223175087923687075112234402528973166755123456781508151013321", koda.toString());
	}

	@Test
	void brezIzbranegaTiskalnikaSeNicNeNatisne() throws Exception {
		Set<String> pred = Program.posli();
		try {
			// Empty printer names mean no selection; each click must then only log a prompt and
			// print nothing.
			App.prefs.put(App.LABELTISKALNIK, "");
			App.prefs.put(App.ESCPOSTISKALNIK, "");
			Program.klikni("Zebra test");
			assertTrue(Program.log().endsWith("Tiskam test na Zebro\nIzberite tiskalnik!\n"));
			Program.klikni("ESC/POS test");
			assertTrue(Program.log().endsWith("Tiskam test na ESC/POS\nIzberite ESC/POS tiskalnik!\n"));
		} finally {
			App.prefs.put(App.LABELTISKALNIK, "Zebra");
			App.prefs.put(App.ESCPOSTISKALNIK, "ESCPOS");
		}
		// Checked after restoring, with a two-second pause, that neither click produced a job
		// file.
		Program.nicNatisnjeno(pred);
	}

	@Test
	void prijavaSeShraniObIzgubiFokusa() throws Exception {
		JTextField ime = (JTextField) Program.polje("Uporabniško ime");
		JTextField geslo = (JTextField) Program.polje("Geslo");
		try {
			// The fields save on focus loss, so the test calls their focus listeners directly
			// instead of moving real focus.
			Program.naEDT(() -> {
				ime.setText("drugi");
				izgubiFokus(ime);
			});
			assertEquals("drugi", App.prefs.get(App.UPORABNISKOIME, null));
			assertTrue(Program.log().endsWith("Uporabniško ime je bilo shranjeno\n"));
			Program.naEDT(() -> {
				geslo.setText("novo geslo");
				izgubiFokus(geslo);
			});
			assertEquals("novo geslo", App.prefs.get(App.GESLO, null));
			assertTrue(Program.log().endsWith("Geslo je bilo shranjeno\n"));
		} finally {
			// Restores the stored login so later requests to the server still authenticate.
			Program.naEDT(() -> {
				ime.setText("tiskomat");
				izgubiFokus(ime);
				geslo.setText("geslo123");
				izgubiFokus(geslo);
			});
		}
	}

	/**
	 * Sends a synthetic FOCUS_LOST event to every focus listener of the field, the same path a
	 * real focus change takes.
	 */
	static void izgubiFokus(JTextField polje) {
		for (FocusListener l : polje.getFocusListeners()) {
			l.focusLost(new FocusEvent(polje, FocusEvent.FOCUS_LOST));
		}
	}

	@Test
	void trayOdpreInSkrijeOkno() throws Exception {
		JFrame okno = Program.okno;
		SystemTray tray = SystemTray.getSystemTray();
		// The program starts hidden in the tray, so exactly one tray icon must exist before its
		// menu can be used.
		Program.cakaj(() -> tray.getTrayIcons().length == 1);
		TrayIcon ikona = tray.getTrayIcons()[0];
		PopupMenu meni = ikona.getPopupMenu();
		for (int i = 0; i < meni.getItemCount(); i++) {
			MenuItem m = meni.getItem(i);
			// Only the open item is fired, with its listeners run on the EDT as a real menu click
			// would be.
			if (m.getLabel().equals("Odpri Tiskomat hitro tiskanje")) {
				Program.naEDT(() -> {
					for (ActionListener l : m.getActionListeners()) {
						l.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getLabel()));
					}
				});
			}
		}
		// Opening must both show the window and remove the tray icon.
		Program.cakaj(() -> okno.isVisible() && tray.getTrayIcons().length == 0);
		// dnevnik zapolni spodnjo vrstico okna, ki raste
		Rectangle geslo = Program.polje("Geslo").getBounds();
		// Waits until layout places the log below the password field and reaching to within 20
		// pixels of the content pane's bottom edge.
		Program.cakaj(() -> Program.dnevnik().getY() > geslo.y + geslo.height
				&& Program.dnevnik().getY() + Program.dnevnik().getHeight() > okno.getContentPane().getHeight() - 20);
		// Minimizing sends the window back to the tray; the test waits for it to hide and for one
		// icon to return.
		Program.naEDT(() -> okno.setExtendedState(JFrame.ICONIFIED));
		Program.cakaj(() -> !okno.isVisible() && tray.getTrayIcons().length == 1);
	}
}
