# Stand-in desktop for the tray programs (source it: `. stubs/desktop.sh`): an X server with a
# system tray (Xvfb and trayer from Debian) and CUPS with a PDF printer as the default printer
# (printer-driver-cups-pdf from Debian; pages land in ~/PDF or /var/spool/cups-pdf).
if [ -z "$DISPLAY" ]; then
    DISPLAY_FILE=$(mktemp)
    Xvfb -displayfd 3 -screen 0 1280x1024x24 3>"$DISPLAY_FILE" >/dev/null 2>&1 &
    while [ ! -s "$DISPLAY_FILE" ]; do sleep 0.2; done
    export DISPLAY=:$(cat "$DISPLAY_FILE")
    trayer --edge bottom --align right --widthtype pixel --width 200 >/dev/null 2>&1 &
    sleep 1
fi
if command -v cupsd >/dev/null; then
    pgrep -x cupsd >/dev/null || { cupsd; sleep 2; }
    lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd 2>/dev/null \
        || lpadmin -p PDF -E -v cups-pdf:/ -m everywhere 2>/dev/null || true
    lpadmin -d PDF 2>/dev/null || true
fi
