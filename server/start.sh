#!/usr/bin/env bash
# Starts the app's backend on this machine: PostgreSQL, a fresh "guide" database, and Parse
# Server (config.json) in the background on http://localhost:1337/parse. Waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund

version=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main start 2>/dev/null || pg_ctlcluster "$version" main status >/dev/null
sql() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "$1"; }
./stop.sh
sql "DROP DATABASE IF EXISTS guide"
sql "DROP ROLE IF EXISTS guide"
sql "CREATE ROLE guide LOGIN PASSWORD 'guide'"
sql "CREATE DATABASE guide OWNER guide"
rm -rf files

nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
echo $! > parse-server.pid
for i in $(seq 1 60); do
  if curl -sf http://localhost:1337/parse/health >/dev/null; then
    echo "Parse Server answers at http://localhost:1337/parse"
    exit 0
  fi
  sleep 1
done
echo "Parse Server did not answer; see server/parse-server.log" >&2
exit 1
