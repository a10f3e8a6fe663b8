#!/bin/bash
# Runs the app here with stand-ins: a socat pty pair per channel (the app's end at the path that
# config.properties names, the module's at PATH.dtu), a DTU module stand-in on each module end, the
# upload server stand-in on port 8080, and the app under Robolectric for SECONDS (default 60).
# Usage: bash stubs/run.sh [SECONDS]
cd "$(dirname "$0")/.."
mvn -q -B test-compile || exit 1
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
java stubs/UploadServer.java 8080 & pids+=($!)
for i in 0 1 2 3; do
    socat pty,link=/tmp/ttyHM$i,raw,echo=0 pty,link=/tmp/ttyHM$i.dtu,raw,echo=0 & pids+=($!)
done
sleep 1
for i in 0 1 2 3; do
    java stubs/DtuModule.java /tmp/ttyHM$i.dtu 86420000000000$i V1.0.$i > /tmp/dtu$i.log & pids+=($!)
done
mvn -q -B surefire:test -Dtest=Launch -Dlaunch.seconds="${1:-60}"
