#!/usr/bin/env bash
# ./run.sh test   builds the app and runs its tests against the stand-in server
# ./run.sh start  builds the app and starts it in Robolectric against the stand-in server
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || [ ! -x /usr/bin/unzip ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
mkdir -p target
case "${1:-}" in
  test) exec stubs/server/serve.sh mvn -B test ;;
  start) exec stubs/server/serve.sh mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false ;;
  *) echo "usage: ./run.sh test|start" >&2; exit 2 ;;
esac
