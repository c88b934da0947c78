#!/bin/bash
# README's test command: installs what is missing, starts the stand-in servers, builds and runs all tests.
set -e
cd "$(dirname "$0")/.."
bash tools/setup.sh
bash stubs/xmpp/start.sh >/dev/null
bash stubs/http/start.sh >/dev/null
trap 'bash stubs/xmpp/stop.sh >/dev/null 2>&1; bash stubs/http/stop.sh >/dev/null 2>&1' EXIT
mvn -B test "$@"
