#!/usr/bin/env bash
# Stand-in for tests: starts, in the background, a local Kerberos KDC (stubs/kdc, Apache Kerby,
# realm EXAMPLE.COM on 127.0.0.1:60088 tcp/udp) and a third Cassandra 3.11.19 on 127.0.0.1:9242
# that uses the stand-in dratalix.stubs.KerberosAuthenticator (stubs/authenticator).
# Keytabs, krb5.conf, jaas.conf, logs and data in servers/run/kerberos/.
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
KRB=$(dirname "$STUBS")/servers/run/kerberos
KDC_PORT=${KDC_PORT:-60088}
PORTKRB=${CASSANDRA_KERBEROS_PORT:-9242}
KDC_JAR=$STUBS/kdc/target/stub-kdc-1.jar
AUTH_JAR=$STUBS/authenticator/target/stub-kerberos-authenticator-1.jar

[ -f "$KDC_JAR" ] || mvn -q -B -f "$STUBS/kdc/pom.xml" package
[ -f "$AUTH_JAR" ] || mvn -q -B -f "$STUBS/authenticator/pom.xml" package
mkdir -p "$KRB"
if [ ! -d "$KRB/lib-kdc" ]; then
  mvn -q -B -f "$STUBS/kdc/pom.xml" dependency:copy-dependencies -DoutputDirectory="$KRB/lib-kdc.tmp"
  mv "$KRB/lib-kdc.tmp" "$KRB/lib-kdc"
fi

if [ -f "$KRB/kdc.pid" ] && grep -qa StubKdc "/proc/$(cat "$KRB/kdc.pid")/cmdline" 2>/dev/null; then
  echo "KDC already running (pid $(cat "$KRB/kdc.pid"))"
else
  if (exec 3<>"/dev/tcp/127.0.0.1/$KDC_PORT") 2>/dev/null; then echo "port 127.0.0.1:$KDC_PORT already in use" >&2; exit 1; fi
  rm -f "$KRB/ready"
  nohup java -cp "$KDC_JAR:$KRB/lib-kdc/*" dratalix.stubs.StubKdc "$KRB" "$KDC_PORT" \
    >"$KRB/kdc.log" 2>&1 </dev/null &
  echo $! >"$KRB/kdc.pid"
  for _ in $(seq 60); do
    [ -f "$KRB/ready" ] && break
    if ! kill -0 "$(cat "$KRB/kdc.pid")" 2>/dev/null; then break; fi
    sleep 0.5
  done
  if [ ! -f "$KRB/ready" ]; then echo "KDC failed to start; see $KRB/kdc.log" >&2; tail -n 20 "$KRB/kdc.log" >&2; exit 1; fi
  echo "KDC ready on 127.0.0.1:$KDC_PORT (pid $(cat "$KRB/kdc.pid"))"
fi

# Reuse the launcher of the real servers.
source "$(dirname "$STUBS")/servers/start.sh"
JOPTS+=(-Djava.security.krb5.conf="$KRB/krb5.conf" -Djava.security.auth.login.config="$KRB/jaas.conf"
  -Dsun.security.krb5.disableReferrals=true)
launch 3.11 "$PORTKRB" "${CASSANDRA_KERBEROS_STORAGE_PORT:-7200}" "${CASSANDRA_KERBEROS_SSL_STORAGE_PORT:-7201}" "\
hints_directory: $KRB/3.11/hints
cdc_raw_directory: $KRB/3.11/cdc_raw
authenticator: dratalix.stubs.KerberosAuthenticator" kerberos/3.11 "$AUTH_JAR"
wait_port kerberos/3.11 "$PORTKRB"
echo "krb5.conf: $KRB/krb5.conf; jaas.conf: $KRB/jaas.conf (JDBC_DRIVER_01, UNKNOWN_PRINCIPAL, CassandraServer)"
