#!/usr/bin/env bash
# Stops the test Cassandra servers started by servers/start.sh (SIGTERM, then waits for exit).
set -euo pipefail
cd "$(dirname "$0")"
pids=()
for f in run/*/pid; do
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  if grep -qa CassandraDaemon "/proc/$pid/cmdline" 2>/dev/null && kill -TERM "$pid"; then pids+=("$pid"); fi
done
for pid in "${pids[@]}"; do
  for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  if kill -0 "$pid" 2>/dev/null; then echo "pid $pid still running after 30 s" >&2; exit 1; fi
  echo "stopped pid $pid"
done
rm -f run/*/pid
