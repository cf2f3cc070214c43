#!/usr/bin/env bash
# Starts the test Cassandra servers and the Kerberos stand-ins (stubs/start.sh: KDC and a third,
# Kerberos-only server), runs the given command, and stops them all again, also when the command
# fails. Exits with the command's status.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
trap '"$here/../stubs/stop.sh" || true; "$here/stop.sh"' EXIT
"$here/start.sh"
"$here/../stubs/start.sh"
"$@"
