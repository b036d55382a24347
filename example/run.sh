#!/usr/bin/env bash
# Runs ExampleActivity under Robolectric against the stand-in ad server (stubs/ad_server.py).
# Usage: bash example/run.sh [extra mvn args, e.g. -o]   (PORT defaults to 8765)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
python3 stubs/ad_server.py "$PORT" &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  python3 -c "import socket,sys; socket.create_connection(('127.0.0.1', int(sys.argv[1])), 1)" "$PORT" 2>/dev/null && break
  kill -0 "$server" 2>/dev/null || { echo "stand-in ad server did not start" >&2; exit 1; }
  sleep 0.2
done
mvn -B -ntp -q -Pexample test -Delo.apiBaseUrl="http://127.0.0.1:$PORT/" "$@"
