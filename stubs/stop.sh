#!/usr/bin/env bash
# Stand-in for tests: stops what stubs/start.sh started (the Kerberos Cassandra server and the
# KDC), SIGTERM, then waits for exit. The real servers are stopped by servers/stop.sh.
set -euo pipefail
KRB=$(cd "$(dirname "$0")/.." && pwd)/servers/run/kerberos
pids=()
# stop PIDFILE NAME_IN_CMDLINE
stop() {
  [ -f "$1" ] || return 0
  local pid; pid=$(cat "$1")
  if grep -qa "$2" "/proc/$pid/cmdline" 2>/dev/null && kill -TERM "$pid"; then pids+=("$pid"); fi
  rm -f "$1"
}
stop "$KRB/3.11/pid" CassandraDaemon
stop "$KRB/kdc.pid" StubKdc
for pid in "${pids[@]}"; do
  for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  if kill -0 "$pid" 2>/dev/null; then echo "pid $pid still running after 30 s" >&2; exit 1; fi
  echo "stopped pid $pid"
done
rm -f "$KRB/ready"
