#!/usr/bin/env bash
# Starts the panel stand-in on a loopback port and the console stand-in (the game with its loader)
# with the mod, in the run folder; the panel stand-in stops when the console ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="$PWD/target/classes:$(cat target/classpath.txt)"
PORT="${PANEL_PORT:-8765}"
mkdir -p run/config
[ -f run/config/afkcore-remote.json ] || printf '{\n  "apiBase": "http://127.0.0.1:%s"\n}\n' "$PORT" > run/config/afkcore-remote.json
java -cp "$CP" standin.PanelServer "$PORT" stubs/panel.json demo@ornek.net demo1234 &
PANEL=$!
trap 'kill $PANEL 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.1; done
cd run && java -cp "$CP" standin.Console
