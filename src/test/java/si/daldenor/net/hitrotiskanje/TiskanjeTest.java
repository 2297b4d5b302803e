package si.daldenor.net.hitrotiskanje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TiskanjeTest {
	static final String GESLO = System.getenv("STREZNIK_GESLO");
	static final String OBRAZEC = "data[Nalepke][naziv]=5&data[Nalepke][kolicina]=2&data[Nalepke][dodatnopolje]=Rde%C4%8Da";

	@BeforeAll
	static void zazeni() throws Exception {
		Program.zazeni();
	}

	/** Natisne dokument na pot in vrne besedilo PDF-ja, ki ga je GetPDF prenesel. */
	static String dokument(String pot, String tiskalnik) throws Exception {
		Set<String> pred = Program.posli();
		int od = Program.log().length();
		String odgovor = Program.get(pot).body();
		String ps = new String(Program.natisnjeno(pred, tiskalnik), "ISO-8859-1");
		assertTrue(ps.startsWith("%!PS-Adobe-3.0"), ps);
		assertTrue(ps.contains("%%Page: 1 1"));
		Matcher datoteka = Pattern.compile("Prejel sem datoteko: (Dokument_\\d+_\\d+\\.pdf)\n").matcher(Program.log().substring(od));
		assertTrue(datoteka.find(), Program.log().substring(od));
		try (PDDocument pdf = Loader.loadPDF(new File(System.getProperty("java.io.tmpdir"), datoteka.group(1)))) {
			return odgovor + "\n" + new PDFTextStripper().getText(pdf);
		}
	}

	@Test
	void dokumentSeNatisneNaA4InEnostavniRacunNaPOS() throws Exception {
		String a4 = dokument("/dokument/7/0/sl/1/" + GESLO, "A4");
		assertTrue(a4.startsWith("{\"id\":7,\"jezik\":\"sl\",\"enostavniracun\":false,\"upn\":true"), a4);
		assertTrue(a4.contains("Dokument 7\nJezik: sl\nUPN: da"), a4);
		String pos = dokument("/dokument/8/1/en/0/" + GESLO, "POS");
		assertTrue(pos.contains("Dokument 8\nJezik: en\nUPN: ne"), pos);
	}

	@Test
	void starejsePotiTiskajoSPrijavo() throws Exception {
		assertTrue(dokument("/dokument/9/0/de", "A4").contains("Dokument 9\nJezik: de\nUPN: ne"));
		assertTrue(dokument("/dokument/9/1/sl/1", "POS").contains("Dokument 9\nJezik: sl\nUPN: da"));

		App.prefs.putInt(App.ESCPOSTISKALNIKKODA, 1);
		Set<String> pred = Program.posli();
		Program.get("/escpos/9");
		assertTrue(new String(Program.natisnjeno(pred, "ESCPOS"), Program.CP852).contains("Račun št. 9\n"));

		pred = Program.posli();
		Program.post("/nalepke/zpl/4/2", OBRAZEC);
		String zpl = new String(Program.natisnjeno(pred, "Zebra"), "UTF-8");
		assertEquals("^XA^CI28^PW400^FO20,20^A0,30^FDModel 2, nalepka 4^FS^FO20,60^A0,25^FDArtikel 5: Rdeča^FS"
				+ "^FO20,100^BC^FD4^FS^PQ2^XZ", zpl);
	}

	@Test
	void racunSeNatisneSQRKodo() throws Exception {
		App.prefs.putInt(App.ESCPOSTISKALNIKKODA, 1);
		Set<String> pred = Program.posli();
		assertTrue(Program.get("/escpos/7/" + GESLO).body().startsWith("{\"id\":7"));
		String racun = new String(Program.natisnjeno(pred, "ESCPOS"), Program.CP852);
		for (String vrstica : new String[] { "Tiskomat d.o.o.", "Račun št. 7", "Čokolada       2 x 1,50",
				"Šopek rož      1 x 12,00", "Žemlja         3 x 0,40", "Hvala za nakup!" }) {
			assertTrue(racun.contains(vrstica + "\n"), vrstica);
		}
		assertTrue(Pattern.compile("\u001d\\(k.\u00001P0\\d{60}\u001d\\(k").matcher(racun).find(), racun);
		assertFalse(racun.contains("QRKODA"));
	}

	@Test
	void racunSeNatisneSCode128Kosi() throws Exception {
		App.prefs.putInt(App.ESCPOSTISKALNIKKODA, 2);
		App.prefs.putInt(App.ESCPOSTISKALNIKKODAST, 3);
		Set<String> pred = Program.posli();
		Program.get("/escpos/7/" + GESLO);
		String racun = new String(Program.natisnjeno(pred, "ESCPOS"), Program.CP852);
		assertTrue(racun.contains("Račun št. 7\n"));
		assertFalse(racun.contains("\u001d(k"), "QR koda");
		Matcher kos = Pattern.compile("\u001dkI.\\{A4(\\d)(\\d{20})").matcher(racun);
		for (int poz = 1; poz <= 3; poz++) {
			assertTrue(kos.find(), racun);
			assertEquals(Integer.toString(poz), kos.group(1));
		}
		assertFalse(kos.find());
	}

	@Test
	void nalepkeZVrsticamiGrejoNaTiskalnikNalepk() throws Exception {
		Set<String> pred = Program.posli();
		String odgovor = Program.post("/nalepke/zpl/3/1/" + GESLO,
				OBRAZEC + "&data[Vrstica][11][kolicina]=3&data[Vrstica][12][kolicina]=1").body();
		assertTrue(odgovor.contains("\"vrstice\":{\"11\":3,\"12\":1}"), odgovor);
		String zpl = new String(Program.natisnjeno(pred, "Zebra"), "UTF-8");
		assertEquals("^XA^CI28^PW400^FO20,20^A0,30^FDModel 1, nalepka 3^FS^FO20,60^A0,25^FDArtikel 5: Rdeča^FS"
				+ "^FO20,100^BC^FD3^FS^FO20,160^A0,25^FDVrstica 11: 3^FS^FO20,190^A0,25^FDVrstica 12: 1^FS^PQ2^XZ", zpl);
	}

	@Test
	void napacnoGesloNalepkeSeZapiseKotNapaka() throws Exception {
		Set<String> pred = Program.posli();
		Program.post("/nalepke/zpl/3/1/NAPACNO", OBRAZEC);
		assertTrue(Program.log().endsWith("[NAPAKA] {\"error\": true, \"message\": \"Napačno geslo.\"}\n"), Program.log());
		Program.nicNatisnjeno(pred);
	}

	@Test
	void napacnaPrijavaSeZapiseKotNapaka() throws Exception {
		Set<String> pred = Program.posli();
		try {
			App.prefs.put(App.GESLO, "napacno");
			Program.get("/dokument/7/0/sl");
			assertTrue(Program.log().endsWith("[NAPAKA] <p>Napačno uporabniško ime ali geslo.</p>\n"), Program.log());
			Program.get("/escpos/7");
			assertTrue(Program.log().endsWith("[NAPAKA] {\"error\": true, \"message\": \"Napačno uporabniško ime ali geslo.\"}\n\n"));
			Program.post("/nalepke/zpl/4/2", OBRAZEC);
			assertTrue(Program.log().endsWith("[NAPAKA] {\"error\": true, \"message\": \"Napačno uporabniško ime ali geslo.\"}\n"));
		} finally {
			App.prefs.put(App.GESLO, "geslo123");
		}
		Program.nicNatisnjeno(pred);
	}
}
