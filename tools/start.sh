#!/bin/bash
# README's start command: starts the stand-in servers, then GoogleAnalyticsApplication and MainActivity
# under Robolectric (src/test/java/com/selralix/socialafire/StartApp.java); writes target/screen.png and
# target/screen.txt.
set -e
cd "$(dirname "$0")/.."
bash tools/test.sh -Dtest=StartApp
echo "screenshot: target/screen.png   visible views: target/screen.txt"
