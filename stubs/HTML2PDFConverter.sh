#!/bin/sh
# Stand-in for the HTML2PDFConverter launcher: the real converter is an HTML rendering engine that
# can't be had here, so this starts HTML2PDFConverter.java beside it (see there).
# Usage: HTML2PDFConverter.sh PORT PARENT_PID [MAX_MEMORY], MAX_MEMORY in bytes as java's -Xmx.
cd "$(dirname "$0")" || exit 1
exec java ${3:+-Xmx$3} HTML2PDFConverter.java "$1" "$2" >/dev/null 2>&1
