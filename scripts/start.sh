#!/usr/bin/env bash
# The start: MainActivity under Robolectric, with the stand-in update server (stubs/) on this
# machine offering a newer release, so the update check on resume has a server to reach.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B -q -Dstyle.color=never test-compile
java -cp target/test-classes stubs.StubUpdateServer --keystore target/stub-tls.p12 \
  --apk target/resources.ap_ --version 0.1.12 --version-code 14 \
  --note "A stand-in release served by stubs/StubUpdateServer" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B -q -Dstyle.color=never exec:exec@start
