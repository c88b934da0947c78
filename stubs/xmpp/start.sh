#!/usr/bin/env bash
# Starts the stand-in for the app's XMPP server (prosody 0.12, domain my.domain.com) on
# 127.0.0.1: port 5222 (plain / STARTTLS) and 5223 (direct TLS, what the app uses).
# Needs: apt-get install prosody prosody-modules openssl default-jre-headless (keytool).
#
# Run directory: $XMPP_RUN_DIR, else <repo>/target/xmpp. It gets
#   certs/my.domain.com.crt, .key   self-signed certificate for my.domain.com, localhost, 127.0.0.1
#   certs/truststore.p12            PKCS12 trust store holding that certificate (password below)
#   jvm.options                     the -D settings that make the app trust it and connect here
#   prosody.pid, prosody.log, data/
# Idempotent: when the server already runs, it prints its pid and exits.
set -euo pipefail

STUB_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO_DIR="$(cd "$STUB_DIR/../.." && pwd)"
RUN_DIR="${XMPP_RUN_DIR:-$REPO_DIR/target/xmpp}"
mkdir -p "$RUN_DIR"
RUN_DIR="$(cd "$RUN_DIR" && pwd)"
export XMPP_RUN_DIR="$RUN_DIR"
CERT_DIR="$RUN_DIR/certs"
PIDFILE="$RUN_DIR/prosody.pid"
TRUSTSTORE="$CERT_DIR/truststore.p12"
TRUSTSTORE_PASSWORD="${XMPP_TRUSTSTORE_PASSWORD:-changeit}"
PLAIN_PORT="${XMPP_C2S_PORT:-5222}"
TLS_PORT="${XMPP_C2S_TLS_PORT:-5223}"
WAIT_SECONDS="${XMPP_START_TIMEOUT:-20}"

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

running_pid() {
    local pid
    [ -f "$PIDFILE" ] || return 1
    pid="$(cat "$PIDFILE" 2>/dev/null)"
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q prosody || return 1
    echo "$pid"
}

if pid="$(running_pid)"; then
    echo "XMPP stand-in already running, pid $pid (run dir $RUN_DIR)"
    echo "$pid"
    exit 0
fi

# certificate and trust store (made once per run directory)
mkdir -p "$CERT_DIR" "$RUN_DIR/data"
if [ ! -s "$CERT_DIR/my.domain.com.crt" ] || [ ! -s "$CERT_DIR/my.domain.com.key" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
        -keyout "$CERT_DIR/my.domain.com.key" -out "$CERT_DIR/my.domain.com.crt" \
        -subj "/CN=my.domain.com" \
        -addext "subjectAltName=DNS:my.domain.com,DNS:localhost,DNS:xmpp.example,IP:127.0.0.1" \
        -addext "basicConstraints=critical,CA:TRUE" >/dev/null 2>&1
    chmod 600 "$CERT_DIR/my.domain.com.key"
    rm -f "$TRUSTSTORE"
fi
if [ ! -s "$TRUSTSTORE" ]; then
    keytool -importcert -noprompt -alias my.domain.com -file "$CERT_DIR/my.domain.com.crt" \
        -keystore "$TRUSTSTORE" -storetype PKCS12 -storepass "$TRUSTSTORE_PASSWORD" >/dev/null 2>&1
fi
cat > "$RUN_DIR/jvm.options" <<EOF
-Dxmpp.host=127.0.0.1
-Dxmpp.port=$TLS_PORT
-Dxmpp.truststore=$TRUSTSTORE
-Dxmpp.truststore.password=$TRUSTSTORE_PASSWORD
-Dxmpp.truststore.type=PKCS12
EOF

for port in "$PLAIN_PORT" "$TLS_PORT"; do
    if port_open "$port"; then
        echo "port $port on 127.0.0.1 is taken by another process" >&2
        exit 1
    fi
done

rm -f "$PIDFILE"
export XMPP_C2S_PORT="$PLAIN_PORT" XMPP_C2S_TLS_PORT="$TLS_PORT"
nohup setsid prosody -F --config "$STUB_DIR/prosody.cfg.lua" > "$RUN_DIR/prosody.out" 2>&1 < /dev/null &
launcher=$!

deadline=$((SECONDS + WAIT_SECONDS))
while :; do
    if port_open "$PLAIN_PORT" && port_open "$TLS_PORT" && pid="$(running_pid)"; then
        echo "XMPP stand-in running, pid $pid, 127.0.0.1:$PLAIN_PORT and :$TLS_PORT (run dir $RUN_DIR)"
        echo "$pid"
        exit 0
    fi
    if ! kill -0 "$launcher" 2>/dev/null && ! running_pid >/dev/null; then
        echo "prosody exited; see $RUN_DIR/prosody.out and $RUN_DIR/prosody.log" >&2
        tail -n 20 "$RUN_DIR/prosody.out" "$RUN_DIR/prosody.log" 2>/dev/null >&2 || true
        exit 1
    fi
    if [ "$SECONDS" -ge "$deadline" ]; then
        echo "prosody did not open ports $PLAIN_PORT and $TLS_PORT within ${WAIT_SECONDS}s" >&2
        tail -n 20 "$RUN_DIR/prosody.log" 2>/dev/null >&2 || true
        kill "$launcher" 2>/dev/null || true
        exit 1
    fi
    sleep 0.2
done
