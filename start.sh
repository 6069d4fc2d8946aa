#!/bin/sh
# Starts the host stand-in (stubs/) with its state file, then the app under Robolectric, paired with
# it by the code the stand-in prints. Prints the app's screen and saves target/start-screen.png.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
mvn -q -B exec:java@standin -Dexec.args="${1:-stubs/state.json}" > target/standin.log 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT
while ! grep -q "^Pairing code" target/standin.log; do kill -0 $STANDIN; sleep 1; done
grep "^Pairing" target/standin.log
CODE=$(sed -n 's/^Pairing code: //p' target/standin.log)
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.pair="$CODE"
