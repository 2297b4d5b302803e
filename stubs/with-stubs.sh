#!/usr/bin/env bash
# Runs COMMAND with the stand-ins of the server and the printers:
# - installs what is missing (cups, cups-bsd, xvfb, openbox, trayer),
# - starts cupsd if it is not running and sets up four raw queues, A4, POS, ESCPOS and Zebra, whose socket
#   devices lead to stubs/tiskalniki.py, which keeps each job as a file in $TISKANO_DIR,
# - starts stubs/streznik.py, the server's stand-in, on localhost:8081,
# - writes the program's Preferences into a root of its own (through JAVA_TOOL_OPTIONS),
# - starts Xvfb, openbox (a window manager, which iconifies) and trayer (the system tray) when there is no DISPLAY,
# then runs COMMAND and stops what it started.
# Usage: stubs/with-stubs.sh COMMAND...
set -eu
export PATH=$PATH:/usr/sbin:/sbin
here=$(cd "$(dirname "$0")" && pwd)
port=8081
user=tiskomat
password=geslo123
export STREZNIK_GESLO=GESLO

need=()
command -v cupsd >/dev/null || need+=(cups)
command -v lpr >/dev/null || need+=(cups-bsd)
command -v Xvfb >/dev/null || need+=(xvfb)
command -v openbox >/dev/null || need+=(openbox)
command -v trayer >/dev/null || need+=(trayer)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

work=$(mktemp -d)
export TISKANO_DIR=$work/tiskano
pids=()
cups_started=
stop() {
	kill "${pids[@]}" 2>/dev/null || true
	for q in A4 POS ESCPOS Zebra; do lpadmin -x "$q" 2>/dev/null || true; done
	[ -z "$cups_started" ] || pkill -x cupsd || true
	rm -rf "$work"
}
trap stop EXIT

# lpstat -r answers 0 whether or not the scheduler runs: what it says tells
cups_runs() { LC_ALL=C lpstat -r 2>/dev/null | grep -q "is running"; }
if ! cups_runs; then
	cupsd
	cups_started=1
fi
for i in $(seq 100); do cups_runs && break; sleep 0.2; done
printers=()
n=9101
for q in A4 POS ESCPOS Zebra; do
	lpadmin -p "$q" -E -v "socket://127.0.0.1:$n" -m raw 2>/dev/null
	printers+=("$q=$n")
	n=$((n + 1))
done
python3 "$here/tiskalniki.py" "$TISKANO_DIR" "${printers[@]}" & pids+=($!)
python3 "$here/streznik.py" --port "$port" --user "$user" --password "$password" --geslo "$STREZNIK_GESLO" & pids+=($!)

node=$work/prefs/.java/.userPrefs/si/daldenor/net/hitrotiskanje
mkdir -p "$node"
cat > "$node/prefs.xml" <<PREFS
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
<map MAP_XML_VERSION="1.0">
  <entry key="daldenor_url" value="localhost:$port"/>
  <entry key="daldenor_ssl" value="0"/>
  <entry key="a4_tiskalnik" value="A4"/>
  <entry key="pos_tiskalnik" value="POS"/>
  <entry key="escpos_tiskalnik" value="ESCPOS"/>
  <entry key="label_tiskalnik" value="Zebra"/>
  <entry key="daldenor_uporabniskoime" value="$user"/>
  <entry key="daldenor_geslo" value="$password"/>
</map>
PREFS
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djava.util.prefs.userRoot=$work/prefs"
export LANG=C.UTF-8

if [ -z "${DISPLAY:-}" ]; then
	Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3>"$work/display" >/dev/null 2>&1 & pids+=($!)
	for i in $(seq 50); do [ -s "$work/display" ] && break; sleep 0.2; done
	export DISPLAY=:$(cat "$work/display")
	openbox >/dev/null 2>&1 & pids+=($!)
	trayer --edge top >/dev/null 2>&1 & pids+=($!)
fi
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done

"$@"
