#!/usr/bin/env python3
"""Stand-in for the Daldenor / Tiskomat web server: the four /api2 paths that GetPDF, GetEscpos and GetZPL
call, each answering what it computes from the request.

- POST /api2/glavadokumenta/pdf: a one-page PDF of the document named in the JSON body.
- GET /api2/glavadokumenta/escpos/{id}: the receipt text of document {id}.
- POST /api2/nalepke/zpl/{id}/{model}: a ZPL label from the JSON body (username and password headers).
- POST /api2/nalepke/zplopen/{id}/{model}/{geslo}: the same, checked by geslo instead.
Wrong credentials: text/html for the PDF, a JSON error for the others.

Usage: streznik.py [--port 8081] [--user U] [--password P] [--geslo G]
"""
import argparse
import datetime
import hashlib
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8081)
parser.add_argument("--user", default="tiskomat")
parser.add_argument("--password", default="geslo123")
parser.add_argument("--geslo", default="GESLO")
nastavitve = parser.parse_args()


def pdf(vrstice):
    """A one-page PDF (226 x 400 pt, a receipt's width) with the given lines of text in Helvetica."""
    besedilo = "BT /F1 12 Tf 20 370 Td 16 TL\n"
    for v in vrstice:
        besedilo += "(%s) '\n" % v.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    besedilo += "ET"
    objekti = [
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 226 400] /Contents 4 0 R"
        " /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length %d >>\nstream\n%s\nendstream" % (len(besedilo), besedilo),
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    izhod = b"%PDF-1.4\n"
    odmiki = []
    for i, o in enumerate(objekti, 1):
        odmiki.append(len(izhod))
        izhod += ("%d 0 obj\n%s\nendobj\n" % (i, o)).encode("latin-1")
    xref = len(izhod)
    izhod += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objekti) + 1)).encode()
    izhod += "".join("%010d 00000 n \n" % o for o in odmiki).encode()
    izhod += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objekti) + 1, xref)).encode()
    return izhod


def koda(id_dokumenta):
    """The 60 digits of a fiscal receipt's code: 39 of the ZOI, the tax number, the time and a check digit."""
    zoi = str(int(hashlib.md5(str(id_dokumenta).encode()).hexdigest(), 16)).zfill(39)[:39]
    stevke = zoi + "12345678" + datetime.datetime.now().strftime("%y%m%d%H%M%S")
    return stevke + str(sum(int(c) for c in stevke) % 10)


def racun(id_dokumenta):
    return "\n".join([
        "Tiskomat d.o.o.",
        "Račun št. %d" % id_dokumenta,
        "Čokolada       2 x 1,50",
        "Šopek rož      1 x 12,00",
        "Žemlja         3 x 0,40",
        "Skupaj: 16,20 EUR",
        "QRKODA[%s]QRKODA" % koda(id_dokumenta),
        "Hvala za nakup!",
    ]) + "\n"


def nalepka(id_nalepke, model, podatki):
    nalepke = podatki.get("Nalepke", {})
    vrstice = podatki.get("Vrstica") or {}
    zpl = ["^XA", "^CI28", "^PW400",
           "^FO20,20^A0,30^FDModel %s, nalepka %s^FS" % (model, id_nalepke),
           "^FO20,60^A0,25^FDArtikel %s: %s^FS" % (nalepke.get("id"), nalepke.get("dodatnopolje")),
           "^FO20,100^BC^FD%s^FS" % id_nalepke]
    for i, (vrstica, vrednost) in enumerate(sorted(vrstice.items())):
        zpl.append("^FO20,%d^A0,25^FDVrstica %s: %s^FS" % (160 + 30 * i, vrstica, vrednost.get("kolicina")))
    zpl += ["^PQ%s" % nalepke.get("kolicina"), "^XZ"]
    return "\n".join(zpl)


class Zahtevek(BaseHTTPRequestHandler):
    def poslji(self, vsebina, tip):
        if isinstance(vsebina, str):
            vsebina = vsebina.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", tip)
        self.send_header("Content-Length", str(len(vsebina)))
        self.end_headers()
        self.wfile.write(vsebina)

    def prijavljen(self):
        return (self.headers.get("username") == nastavitve.user
                and self.headers.get("password") == nastavitve.password)

    def telo(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def napaka(self, sporocilo, tip="application/json"):
        self.poslji(json.dumps({"error": True, "message": sporocilo}, ensure_ascii=False), tip)

    def do_GET(self):
        deli = [unquote(d) for d in self.path.strip("/").split("/")]
        if deli[:3] == ["api2", "glavadokumenta", "escpos"] and len(deli) == 4:
            if not self.prijavljen():
                return self.napaka("Napačno uporabniško ime ali geslo.")
            return self.poslji(racun(int(deli[3])), "text/plain; charset=UTF-8")
        self.send_error(404)

    def do_POST(self):
        deli = [unquote(d) for d in self.path.strip("/").split("/")]
        if deli == ["api2", "glavadokumenta", "pdf"]:
            podatki = self.telo()["Glavadokumenta"]
            if not self.prijavljen():
                return self.poslji("<p>Napačno uporabniško ime ali geslo.</p>", "text/html; charset=UTF-8")
            return self.poslji(pdf(["Dokument %s" % podatki["id"], "Jezik: %s" % podatki["jezik"],
                                    "UPN: %s" % ("da" if podatki["upn"] == 1 else "ne")]), "application/pdf")
        if deli[:3] == ["api2", "nalepke", "zpl"] and len(deli) == 5:
            if not self.prijavljen():
                return self.napaka("Napačno uporabniško ime ali geslo.", "text/html; charset=UTF-8")
            return self.poslji(nalepka(deli[3], deli[4], self.telo()), "text/html; charset=UTF-8")
        if deli[:3] == ["api2", "nalepke", "zplopen"] and len(deli) == 6:
            if deli[5] != nastavitve.geslo:
                return self.napaka("Napačno geslo.", "text/html; charset=UTF-8")
            return self.poslji(nalepka(deli[3], deli[4], self.telo()), "text/html; charset=UTF-8")
        self.send_error(404)


ThreadingHTTPServer(("127.0.0.1", nastavitve.port), Zahtevek).serve_forever()
