#!/usr/bin/env bash
# Run by Maven (generate-sources): copies src/main/java to target/src-main, which kotlinc and kapt
# compile, leaving out the files listed in tools/left-out.txt (one path a line, relative to
# src/main/java/com/rentetor/tracker, then '#' and the reason; blank lines and '#' lines skipped).
set -euo pipefail
ROOT=src/main/java/com/rentetor/tracker
OUT=target/src-main
rm -rf "$OUT" && mkdir -p "$OUT"
cp -rp src/main/java/. "$OUT/"
n=0
while IFS= read -r line; do
  f=${line%%#*}; f=$(echo "$f" | xargs)
  [ -z "$f" ] && continue
  [ -f "$ROOT/$f" ] || { echo "left-out.txt: no such file $f" >&2; exit 1; }
  rm -f "$OUT/${ROOT#src/main/java/}/$f"; n=$((n+1))
done < tools/left-out.txt
echo "sources: $(find "$OUT" -name '*.kt' | wc -l) files compiled, $n left out (tools/left-out.txt)"
