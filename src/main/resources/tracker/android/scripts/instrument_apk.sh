#!/usr/bin/env bash
# Usage: instrument_apk.sh IN.apk OUT.apk SPECS.pbtxt [apksigner sign options...]
# Runs $REDEX_PY with the instrumentor $INSTRUMENTOR, the config $REDEX_CONFIG and the specs on
# IN.apk. With SIGN=1 the result is zipaligned and signed into OUT.apk; else it becomes OUT.apk.
# Work files go to $TMPDIR; DEBUG=1 traces the commands.
set -euo pipefail
if [ "${DEBUG:-}" = 1 ]; then
  set -x
fi
in=$1 out=$2 specs=$3
shift 3

instrumented=$TMPDIR/instrumented.apk
"$REDEX_PY" --redex-binary "$INSTRUMENTOR" --config "$REDEX_CONFIG" --specs "$specs" \
  --out "$instrumented" "$in"

if [ "${SIGN:-}" = 1 ]; then
  aligned=$TMPDIR/instrumented-aligned.apk
  zipalign -f 4 "$instrumented" "$aligned"
  apksigner sign "$@" --out "$out" "$aligned"
else
  mv "$instrumented" "$out"
fi
