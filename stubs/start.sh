#!/usr/bin/env bash
# Starts 12V the way a phone would, with the stand-ins: the ingest stub (stubs/ingest_server.py)
# in the background, then the app in Robolectric, the host here (stubs/kotlin/.../StartApp.kt),
# which enters the stub's address and token on the Settings screen, hears the frames in the file
# given (lines of "MAC rssi hex") through the device stand-in, and prints the Devices screen.
# Usage: bash stubs/start.sh stubs/frames.txt    (INGEST_PORT and INGEST_TOKEN may be set)
set -euo pipefail
frames=$(realpath "${1:?usage: stubs/start.sh FRAMES_FILE}")
cd "$(dirname "$0")/.."
port=${INGEST_PORT:-8765}
token=${INGEST_TOKEN:-local-ingest-token}
mkdir -p target
python3 stubs/ingest_server.py --port "$port" --token "$token" \
  --samples target/ingest-samples.jsonl --heartbeats target/ingest-heartbeats.jsonl &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtwelvev.frames="$frames" -Dtwelvev.server="http://127.0.0.1:$port" -Dtwelvev.token="$token"
