#!/usr/bin/env bash
# The start: dramu in Robolectric, its host here (see README). Given a shared link, opens it.
set -e
cd "$(dirname "$0")"
npm install --prefix stubs/firebase-server --no-audit --no-fund --loglevel=error
# The Firebase server stand-in outlives the start, so a link shared from one start opens in the next.
if ! (exec 3<>/dev/tcp/localhost/5000) 2>/dev/null; then
  nohup stubs/firebase-server/node_modules/.bin/firebase-server -p 5000 >/tmp/dramu-firebase-server.log 2>&1 &
fi
mvn -q test-compile exec:java ${1:+-Dexec.args="$1"}
