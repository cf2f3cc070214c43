#!/usr/bin/env bash
# Starts the test Cassandra servers, runs the given command, and stops the servers again, also
# when the command fails. Exits with the command's status.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
trap '"$here/stop.sh"' EXIT
"$here/start.sh"
"$@"
