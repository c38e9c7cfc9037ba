#!/bin/sh
# Stand-in for the store's printers: Debian's CUPS with the cups-pdf driver, a printer "PDF" on this
# machine that turns every print job into a PDF file in $CUPS_PDF_OUT (default /var/spool/cups-pdf/out).
# The server's print code (javax.print / java.awt.print) finds it through CUPS on 127.0.0.1:631.
#   stubs/cups-pdf.sh   install cups, cups-bsd and printer-driver-cups-pdf where missing, start cupsd, add the printer
set -e
PATH=$PATH:/usr/sbin:/usr/bin
OUT=${CUPS_PDF_OUT:-/var/spool/cups-pdf/out}
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo

# Java hands its print jobs to lpr (cups-bsd)
if ! command -v cupsd >/dev/null 2>&1 || ! command -v lpr >/dev/null 2>&1 || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends cups cups-bsd printer-driver-cups-pdf
fi
# every job's PDF goes to one folder, whoever prints it
$SUDO mkdir -p "$OUT"
$SUDO sed -i -e "s:^#*Out .*:Out $OUT:" -e "s:^#*AnonDirName .*:AnonDirName $OUT:" /etc/cups/cups-pdf.conf
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    $SUDO cupsd
    for i in 1 2 3 4 5 6 7 8 9 10; do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 1; done
fi
if ! lpstat -p PDF >/dev/null 2>&1; then
    $SUDO lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
$SUDO cupsenable PDF
$SUDO cupsaccept PDF
echo "printer PDF ready, PDFs in $OUT"
