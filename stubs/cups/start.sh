#!/usr/bin/env bash
# Stand-in for the printers: installs CUPS when missing, starts cupsd and makes raw queues whose
# device (the backend stubs/cups/telnovofile) writes each job's bytes to $TELNOVO_PRINT_DIR/<queue>/<job-id>
# (default /tmp/telnovo-printers), so what a printer would receive can be read back.
set -e
here=$(cd "$(dirname "$0")" && pwd)
OUT=${TELNOVO_PRINT_DIR:-/tmp/telnovo-printers}
QUEUES="Epson Daruma bema Bematech Bplb"

if ! command -v cupsd >/dev/null || ! command -v lpadmin >/dev/null || ! command -v lpr >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups-daemon cups-client cups-bsd >/dev/null
fi
# the JDK prints with lpr -o job-sheets=standard: cupsd refuses the job without this banner
[ -f /usr/share/cups/banners/standard ] || { mkdir -p /usr/share/cups/banners; echo '#CUPS-BANNER' > /usr/share/cups/banners/standard; }
install -m 0700 "$here/telnovofile" /usr/lib/cups/backend/telnovofile

if ! lpstat -r 2>/dev/null | grep -q "is running"; then
	cupsd
	for _ in $(seq 50); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.1; done
fi
rm -rf "$OUT"
for q in $QUEUES; do
	lpadmin -p "$q" -E -v "telnovofile:$OUT/$q"
	cancel -a "$q" 2>/dev/null || true
done
echo "CUPS up with queues: $QUEUES (jobs written under $OUT)"
