#!/usr/bin/env bash
# Runs a command while the stand-in wallpaper server (WallpaperServer.java) runs, then stops it.
# The server's certificate is made once, for the two host names that stubs/hosts points here.
set -u
cd "$(dirname "$0")/../.."
keystore=stubs/server/keystore.p12
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
    -ext SAN=dns:backend.example,dns:wallpaper-server.example \
    -keystore "$keystore" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 || exit 1
fi
java stubs/server/WallpaperServer.java "$keystore" changeit > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
  grep -q 'server on' target/stub-server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/stub-server.log; exit 1; }
  sleep 0.2
done
"$@"
