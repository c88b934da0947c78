#!/usr/bin/env bash
# Stops the stand-in for the app's XMPP server started by start.sh (same XMPP_RUN_DIR).
# Idempotent: does nothing when it is not running.
set -euo pipefail

STUB_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO_DIR="$(cd "$STUB_DIR/../.." && pwd)"
RUN_DIR="${XMPP_RUN_DIR:-$REPO_DIR/target/xmpp}"
PIDFILE="$RUN_DIR/prosody.pid"

[ -f "$PIDFILE" ] || { echo "XMPP stand-in not running (no $PIDFILE)"; exit 0; }
pid="$(cat "$PIDFILE" 2>/dev/null || true)"
if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null \
        || ! tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q prosody; then
    echo "XMPP stand-in not running (stale pid file)"
    rm -f "$PIDFILE"
    exit 0
fi

kill -TERM "$pid"
for _ in $(seq 1 50); do
    kill -0 "$pid" 2>/dev/null || { rm -f "$PIDFILE"; echo "XMPP stand-in stopped (pid $pid)"; exit 0; }
    sleep 0.2
done
kill -KILL "$pid" 2>/dev/null || true
rm -f "$PIDFILE"
echo "XMPP stand-in killed (pid $pid)"
