#!/usr/bin/env bash
# Installs (Maven) and starts two test Cassandra servers in the background:
# 3.11.19 (PasswordAuthenticator, optional TLS) and 2.2.19 (no auth). Data/logs in servers/run/.
# When sourced (stubs/start.sh), it only defines JOPTS, launch and wait_port.
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
HERE=$PWD RUN=$PWD/run
HOST=${CASSANDRA_HOST:-127.0.0.1}
PORT311=${CASSANDRA311_PORT:-9042}
PORT22=${CASSANDRA22_PORT:-9142}
PASS=cassandra SSL=$RUN/ssl

# Self-signed server keystore + truststore holding its certificate (JDK keytool).
if [ ! -f "$SSL/truststore.p12" ]; then
  mkdir -p "$SSL"; rm -f "$SSL"/*
  keytool -genkeypair -alias cassandra -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$SSL/keystore.p12" -storepass $PASS
  keytool -exportcert -rfc -alias cassandra -keystore "$SSL/keystore.p12" -storepass $PASS -file "$SSL/server.pem"
  keytool -importcert -noprompt -alias cassandra -file "$SSL/server.pem" -storetype PKCS12 \
    -keystore "$SSL/truststore.p12" -storepass $PASS
fi

JOPTS=(-Xms256M -Xmx256M -Xss512k -XX:+UseG1GC -Dcassandra-foreground=yes -Dcassandra.initial_token=0
  -Dcassandra.skip_wait_for_gossip_to_settle=0 -Dcassandra.ring_delay_ms=1000
  -Dcassandra.superuser_setup_delay_ms=0 -Dlogback.configurationFile="$HERE/logback.xml")
for m in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch \
  java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry java.rmi/sun.rmi.server \
  java.sql/java.sql java.base/java.lang.ref jdk.unsupported/sun.misc; do JOPTS+=(--add-exports=$m=ALL-UNNAMED); done
for m in java.lang.module jdk.internal.loader jdk.internal.ref jdk.internal.reflect jdk.internal.math \
  jdk.internal.module jdk.internal.util.jar sun.nio.ch java.io java.nio java.util.concurrent java.util \
  java.util.concurrent.atomic java.lang java.math java.lang.reflect java.net; do JOPTS+=(--add-opens=java.base/$m=ALL-UNNAMED); done
JOPTS+=(--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED)

# launch VERSION NATIVE_PORT STORAGE_PORT SSL_STORAGE_PORT EXTRA_YAML [NAME [EXTRA_CLASSPATH]]
# NAME: folder under run/ (default VERSION).
launch() {
  local v=$1 dir=$RUN/${6:-$1} lib=$RUN/lib-$1
  if [ ! -d "$lib" ]; then
    mvn -q -B -f "pom-$v.xml" dependency:copy-dependencies -DoutputDirectory="$lib.tmp" && mv "$lib.tmp" "$lib"
  fi
  if [ -f "$dir/pid" ] && grep -qa CassandraDaemon "/proc/$(cat "$dir/pid")/cmdline" 2>/dev/null; then
    echo "Cassandra $v already running (pid $(cat "$dir/pid"))"; return
  fi
  if (exec 3<>"/dev/tcp/$HOST/$2") 2>/dev/null; then echo "port $HOST:$2 already in use" >&2; exit 1; fi
  mkdir -p "$dir/logs" "$dir/tmp"
  cat > "$dir/cassandra.yaml" <<YAML
cluster_name: test-$v
num_tokens: 1
initial_token: 0
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
data_file_directories: [$dir/data]
commitlog_directory: $dir/commitlog
saved_caches_directory: $dir/saved_caches
listen_address: $HOST
storage_port: $3
ssl_storage_port: $4
rpc_address: $HOST
start_rpc: false
start_native_transport: true
native_transport_port: $2
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters: [{seeds: "$HOST"}]
endpoint_snitch: SimpleSnitch
disk_access_mode: standard
commitlog_sync: periodic
commitlog_sync_period_in_ms: 10000
authorizer: AllowAllAuthorizer
enable_user_defined_functions: false
$5
YAML
  nohup java "${JOPTS[@]}" -javaagent:"$(echo "$lib"/jamm-*.jar)" -cp "$lib/*${7:+:$7}" \
    -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra.storagedir="$dir" \
    -Dcassandra.logdir="$dir/logs" -Djava.io.tmpdir="$dir/tmp" \
    org.apache.cassandra.service.CassandraDaemon >"$dir/logs/stdout.log" 2>&1 </dev/null &
  echo $! >"$dir/pid"
  echo "Cassandra $v starting (pid $!), logs: $dir/logs/system.log and stdout.log"
}

# wait_port NAME PORT: up to 90 s for the native port to accept connections.
wait_port() {
  local i
  for i in $(seq 90); do
    if (exec 3<>"/dev/tcp/$HOST/$2") 2>/dev/null; then echo "Cassandra $1 ready on $HOST:$2"; return; fi
    if ! kill -0 "$(cat "$RUN/$1/pid")" 2>/dev/null; then break; fi
    sleep 1
  done
  echo "Cassandra $1 failed to open $HOST:$2; see $RUN/$1/logs/" >&2
  tail -n 20 "$RUN/$1/logs/stdout.log" >&2 || true
  exit 1
}

[ "${BASH_SOURCE[0]}" = "$0" ] || return 0
launch 3.11 "$PORT311" "${CASSANDRA311_STORAGE_PORT:-7000}" "${CASSANDRA311_SSL_STORAGE_PORT:-7001}" "\
hints_directory: $RUN/3.11/hints
cdc_raw_directory: $RUN/3.11/cdc_raw
authenticator: PasswordAuthenticator
client_encryption_options:
  enabled: true
  optional: true
  keystore: $SSL/keystore.p12
  keystore_password: $PASS
  store_type: PKCS12"
launch 2.2 "$PORT22" "${CASSANDRA22_STORAGE_PORT:-7100}" "${CASSANDRA22_SSL_STORAGE_PORT:-7101}" \
  "authenticator: AllowAllAuthenticator"
wait_port 3.11 "$PORT311"
wait_port 2.2 "$PORT22"
echo "Truststore: $SSL/truststore.p12 (PKCS12, password $PASS); certificate: $SSL/server.pem"
