/*
 * Launches the desktop program once for all test classes and gives tests handles on it: the main
 * window, its widgets found by label, menu clicks, HTTP calls to the local server, and the print
 * job files written to the directory named by TISKANO_DIR. Jobs are detected by comparing
 * directory listings taken before and after an action, ignoring files that still end in .tmp.
 * Waiting is done by polling a condition every 100 ms up to a deadline.
 */
package si.daldenor.net.hitrotiskanje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemTray;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Zažene program enkrat za vse teste (kot App.main) in bere, kar so natisnili tiskalniki stubs/with-stubs.sh.
 */
class Program {
	/**
	 * Set only after startup has finished; zazeni uses it to skip relaunching.
	 */
	static JFrame okno;
	/**
	 * True when, within 10 seconds of startup, the window was hidden and exactly one tray icon
	 * appeared.
	 */
	static boolean zacetekVTrayu;
	static final File TISKANO = new File(System.getenv("TISKANO_DIR"));
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static final Charset CP852 = Charset.forName("IBM852");

	/**
	 * Synchronized and guarded by okno so that several test classes calling it start the program
	 * only once.
	 */
	static synchronized void zazeni() throws Exception {
		if (okno != null) {
			return;
		}
		// nastavitve kode, ki jih mora okno pokazati ob zagonu
		App.prefs.putInt(App.ESCPOSTISKALNIKKODA, 2);
		App.prefs.putInt(App.ESCPOSTISKALNIKKODAST, 3);
		App.main(new String[0]);
		// Frames are searched by title because the window may not exist yet when main returns.
		cakaj(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> "Tiskomat hitro tiskanje".equals(f.getTitle())));
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> "Tiskomat hitro tiskanje".equals(f.getTitle())).findFirst().get();
		cakaj(() -> frame.isDisplayable());
		// Uses the non-failing wait so a program that starts visible is recorded rather than
		// aborting setup; OknoTest asserts on the result.
		zacetekVTrayu = cakajDo(() -> SystemTray.getSystemTray().getTrayIcons().length == 1 && !frame.isVisible(), 10000);
		okno = frame;
	}

	static String log() {
		return dnevnik().getText();
	}

	static JTextPane dnevnik() {
		for (Component c : okno.getContentPane().getComponents()) {
			if (c instanceof JTextPane) {
				return (JTextPane) c;
			}
		}
		throw new AssertionError("ni okna z dnevnikom");
	}

	/** Polje okna, dodano za oznako z danim besedilom. */
	static Component polje(String oznaka) {
		Component[] c = okno.getContentPane().getComponents();
		// Stops one short of the end because a label's field is the next component; a label in
		// last position has no field.
		for (int i = 0; i < c.length - 1; i++) {
			if (c[i] instanceof JLabel && oznaka.equals(((JLabel) c[i]).getText())) {
				return c[i + 1];
			}
		}
		throw new AssertionError("ni polja " + oznaka);
	}

	/** Klik na element menija Možnosti. */
	static void klikni(String element) throws Exception {
		// Menu index 1 holds the options; its entries are cast to JMenu and clicked by dispatching
		// a MOUSE_CLICKED event at point (5,5) on the EDT.
		JMenu moznosti = okno.getJMenuBar().getMenu(1);
		for (int i = 0; i < moznosti.getItemCount(); i++) {
			JMenu m = (JMenu) moznosti.getItem(i);
			if (element.equals(m.getText())) {
				naEDT(() -> m.dispatchEvent(new java.awt.event.MouseEvent(m, java.awt.event.MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, 5, 5, 1, false)));
				return;
			}
		}
		throw new AssertionError("ni elementa " + element);
	}

	static void naEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static HttpResponse<String> get(String pot) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:7000" + pot)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String pot, String obrazec) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:7000" + pot))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(obrazec)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static Set<String> posli() {
		// TreeSet keeps the names sorted and gives natisnjeno a set to subtract the earlier
		// snapshot from.
		Set<String> imena = new TreeSet<>(Arrays.asList(TISKANO.list()));
		// Files ending in .tmp are left out, so a job counts only under its final name.
		imena.removeIf(i -> i.endsWith(".tmp"));
		return imena;
	}

	/** Počaka na en nov posel po "pred" in vrne, kar je prejel tiskalnik "vrsta". */
	static byte[] natisnjeno(Set<String> pred, String vrsta) throws Exception {
		cakaj(() -> posli().size() > pred.size());
		// The half-second pause lets any further job appear, so the size check below catches an
		// action that printed twice.
		Thread.sleep(500);
		Set<String> novi = posli();
		novi.removeAll(pred);
		assertEquals(1, novi.size(), "novi posli: " + novi);
		String ime = novi.iterator().next();
		// Job file names must begin with the printer queue name and a dash, for example Zebra- for
		// the label printer.
		assertTrue(ime.startsWith(vrsta + "-"), ime);
		return Files.readAllBytes(new File(TISKANO, ime).toPath());
	}

	static void nicNatisnjeno(Set<String> pred) throws Exception {
		// Absence can only be shown by waiting: after two seconds the listing must equal the
		// snapshot exactly.
		Thread.sleep(2000);
		assertEquals(pred, posli());
	}

	static void cakaj(Callable<Boolean> pogoj) throws Exception {
		if (!cakajDo(pogoj, 30000)) {
			fail("pogoj ni izpolnjen");
		}
	}

	static boolean cakajDo(Callable<Boolean> pogoj, long ms) throws Exception {
		for (long konec = System.currentTimeMillis() + ms; System.currentTimeMillis() < konec; Thread.sleep(100)) {
			if (pogoj.call()) {
				return true;
			}
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return pogoj.call();
	}
}
