#!/usr/bin/env bash
# Stand-in for the update and web servers' TLS: a self-signed certificate for the names in
# stubs/hosts, kept in a PKCS12 key store that the stand-in serves with and the app's JVM
# trusts (-Djavax.net.ssl.trustStore). Made once per build folder with the JDK's keytool.
set -euo pipefail
keystore=${1:-target/stub-tls.p12}
[ -f "$keystore" ] && exit 0
mkdir -p "$(dirname "$keystore")"
keytool -genkeypair -noprompt -keystore "$keystore" -storetype PKCS12 -storepass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=updates.example" \
  -ext "SAN=dns:updates.example,dns:app.vendor.example,dns:download.vendor.example"
