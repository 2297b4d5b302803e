#!/usr/bin/env python3
"""Stand-in for the printers: a listener on the socket ports of the CUPS queues (as a network receipt or
label printer has), which keeps every job it receives as one file in one folder, named by the queue and a
running number (A4-0001, Zebra-0002, ...), so that a run can read exactly what was printed.

Usage: tiskalniki.py FOLDER QUEUE=PORT [QUEUE=PORT ...]
"""
import itertools
import os
import socketserver
import sys
import threading

folder = sys.argv[1]
stevec = itertools.count(1)
zaklep = threading.Lock()


def streznik(vrsta, port):
    class Posel(socketserver.StreamRequestHandler):
        def handle(self):
            podatki = self.rfile.read()
            with zaklep:
                ime = "%s-%04d" % (vrsta, next(stevec))
            pot = os.path.join(folder, ime)
            with open(pot + ".tmp", "wb") as f:
                f.write(podatki)
            os.rename(pot + ".tmp", pot)

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    return socketserver.ThreadingTCPServer(("127.0.0.1", port), Posel)


os.makedirs(folder, exist_ok=True)
strezniki = []
for arg in sys.argv[2:]:
    vrsta, port = arg.split("=")
    strezniki.append(streznik(vrsta, int(port)))
for s in strezniki[1:]:
    threading.Thread(target=s.serve_forever, daemon=True).start()
strezniki[0].serve_forever()
