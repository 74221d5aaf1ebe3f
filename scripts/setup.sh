#!/usr/bin/env bash
# Installs what the build needs and a clean checkout lacks: Debian's aapt and framework
# resources (to link the resources) and, from the npm registry, Capacitor's Android library.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
