#!/bin/sh
# Starts the HTTP stand-in server (stubs/http/server.py: S3, Cognito Identity/STS, images.example,
# the link shortener and the Facebook Graph API) in the background on 127.0.0.1, makes its TLS
# certificate and Java truststore on first use, waits until it answers (10 s at most) and prints
# its pid. Does nothing but print the pid when it is already running.
# Env: HTTP_STUB_PORT (8099), HTTP_STUB_TLS_PORT (8443, 0 = no TLS), HTTP_STUB_DIR
# (<repo>/target/http-stub), HTTP_STUB_FB_PROFILE, HTTP_STUB_PUBLIC_BASE, HTTP_STUB_REGION.
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
REPO=$(cd "$HERE/../.." && pwd)
DIR=${HTTP_STUB_DIR:-$REPO/target/http-stub}
PORT=${HTTP_STUB_PORT:-8099}
TLS_PORT=${HTTP_STUB_TLS_PORT:-8443}
PIDFILE=$DIR/server.pid
mkdir -p "$DIR"

answers() {
    python3 - "$PORT" <<'PY'
import sys, urllib.request
try:
    with urllib.request.urlopen("http://127.0.0.1:%s/_health" % sys.argv[1], timeout=1) as r:
        sys.exit(0 if r.status == 200 else 1)
except Exception:
    sys.exit(1)
PY
}

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && answers; then
    cat "$PIDFILE"
    exit 0
fi

# TLS material: a self-signed certificate for 127.0.0.1/localhost and the names the app uses,
# and a PKCS12 truststore (password changeit) holding it for the JVM.
TLS=$DIR/tls
CERT=${HTTP_STUB_CERT:-$TLS/server.crt}
KEY=${HTTP_STUB_KEY:-$TLS/server.key}
if [ "$TLS_PORT" != "0" ] && [ ! -f "$CERT" ] && command -v openssl >/dev/null 2>&1; then
    mkdir -p "$TLS"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=http-stub" \
        -keyout "$KEY" -out "$CERT" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:*.localhost,DNS:graph.localhost,DNS:images.example,DNS:firebasedynamiclinks.googleapis.com,DNS:*.amazonaws.com,DNS:*.s3.amazonaws.com,DNS:*.s3-ap-northeast-2.amazonaws.com" \
        -addext "basicConstraints=critical,CA:TRUE" >"$TLS/openssl.log" 2>&1 \
        || echo "start.sh: openssl failed, see $TLS/openssl.log" >&2
    rm -f "$TLS/truststore.p12"
fi
if [ -f "$CERT" ] && [ ! -f "$TLS/truststore.p12" ] && command -v keytool >/dev/null 2>&1; then
    keytool -importcert -noprompt -alias http-stub -file "$CERT" -keystore "$TLS/truststore.p12" \
        -storetype PKCS12 -storepass changeit >"$TLS/keytool.log" 2>&1 \
        || echo "start.sh: keytool failed, see $TLS/keytool.log" >&2
fi

cd "$HERE"
nohup python3 "$HERE/server.py" --port "$PORT" --tls-port "$TLS_PORT" --cert "$CERT" --key "$KEY" \
    --dir "$DIR" >"$DIR/server.log" 2>&1 </dev/null &
echo $! >"$PIDFILE"

i=0
while [ $i -lt 50 ]; do
    if answers; then
        cat "$PIDFILE"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        break
    fi
    sleep 0.2
    i=$((i + 1))
done
echo "start.sh: the HTTP stand-in did not answer on 127.0.0.1:$PORT; log: $DIR/server.log" >&2
tail -n 20 "$DIR/server.log" >&2
exit 1
