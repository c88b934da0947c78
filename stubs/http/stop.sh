#!/bin/sh
# Stops the HTTP stand-in server (S3, Cognito, images.example, link shortener, Facebook Graph)
# that stubs/http/start.sh started, by the pid in its pid file. Does nothing when it is not running.
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
REPO=$(cd "$HERE/../.." && pwd)
DIR=${HTTP_STUB_DIR:-$REPO/target/http-stub}
PIDFILE=$DIR/server.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 25 ]; do
        sleep 0.2
        i=$((i + 1))
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f "$PIDFILE"
exit 0
