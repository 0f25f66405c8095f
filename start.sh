#!/usr/bin/env bash
# Starts the program as a user runs it: first the stand-in licence activation and update server
# (stubs/activationserver, loopback only; it refuses every activation), then
# bratenia.ccma.application.Startup with the settings that point the activation client and the update
# check at it. Arguments are passed on (-processor FILE, -libman, ...). Under no display: xvfb-run -a ./start.sh
set -euo pipefail
cd "$(dirname "$0")"
PORT=${STUB_PORT:-8765}
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" activationserver.ActivationServerStub "$PORT" &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
java -cp "$CP" \
  -Dbratenia.activation.server="http://127.0.0.1:$PORT" \
  -Dplatform.updater.server.url="http://127.0.0.1:$PORT/updates.xml" \
  -Dhelp.override.local.file="Documentation/cNx Suite.pdf" \
  bratenia.ccma.application.Startup "$@"
