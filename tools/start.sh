#!/usr/bin/env bash
# The start: runs the backend stand-in (stubs/buggy_server.py) on a loopback port and launches the app
# under Robolectric as the launcher does (src/test/java/at/tom/buggy/AppLauncher.kt), with server, key
# and user written into the app's settings first. Prints the dashboard's texts, writes target/dashboard.png.
#   usage: tools/start.sh [port] [key] [user]     SEED=1 first sends the stand-in two sessions and a fix
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8098}; KEY=${2:-demo}; ME=${3:-alex}
URL=http://127.0.0.1:$PORT
python3 stubs/buggy_server.py --port "$PORT" --key "$KEY" --zones stubs/zones.json &
trap 'kill $!' EXIT
for _ in $(seq 50); do curl -sf -o /dev/null "$URL/" && break; sleep 0.1; done
if [ "${SEED:-0}" = 1 ]; then
  api() { curl -sf -o /dev/null -H "X-API-Key: $KEY" -X POST "$URL$1" -d "$2"; }
  api /api/session "{\"user\":\"sam\",\"source\":\"edit\",\"note\":\"Einkauf\",\"start_time\":\"$(date -u -d '-1 day' +%Y-%m-%dT%H:%M:%SZ)\"}"
  api /api/session/start '{"user":"alex","source":"manual"}'
  api /api/location '{"lat":48.2085,"lon":16.374,"source":"pin"}'
fi
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dbuggy.server="$URL" -Dbuggy.key="$KEY" -Dbuggy.user="$ME" -Dbuggy.png=target/dashboard.png
