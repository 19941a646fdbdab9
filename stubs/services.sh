#!/usr/bin/env bash
# Starts the services the library talks to, on loopback: Redis and one Sentinel (Debian's
# redis-server) watching it as "srpcaRedis", and the HTTPS stand-in for the storage and accounts
# servers (stubs/StratusStub.java) with a self-signed key. Runs the command it is given with their
# settings in JAVA_TOOL_OPTIONS, then stops what it started and exits with the command's status.
# Usage: stubs/services.sh CMD [ARG...]
set -u
REDIS_PORT=16390
SENTINEL_PORT=26390
STRATUS_PORT=18443
STORE_PASSWORD=changeit
work=$(mktemp -d)
pids=()

stop() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
    wait 2>/dev/null
    rm -rf "$work"
}
trap stop EXIT

wait_for() {
    for _ in $(seq 300); do
        "$@" >/dev/null 2>&1 && return 0
        sleep 0.1
    done
    echo "services.sh: gave up waiting for: $*" >&2
    exit 1
}

redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --save "" --appendonly no --dir "$work" \
    >"$work/redis.log" 2>&1 &
pids+=($!)
wait_for redis-cli -p "$REDIS_PORT" ping

# The sentinel rewrites its conf, so it lives in the temp folder.
cat >"$work/sentinel.conf" <<CONF
port $SENTINEL_PORT
bind 127.0.0.1
dir $work
sentinel monitor srpcaRedis 127.0.0.1 $REDIS_PORT 1
CONF
redis-server "$work/sentinel.conf" --sentinel >"$work/sentinel.log" 2>&1 &
pids+=($!)
wait_for sh -c "redis-cli -p $SENTINEL_PORT sentinel get-master-addr-by-name srpcaRedis | grep -qx $REDIS_PORT"

# The stand-in's key for localhost, and a trust store holding it beside the JDK's own
# authorities, so that Maven still reaches its registry with this trust store.
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
{
    keytool -genkeypair -alias stratus -keyalg RSA -keysize 2048 -dname CN=localhost -validity 2 \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$work/stratus.p12" \
        -storepass "$STORE_PASSWORD" -keypass "$STORE_PASSWORD" &&
    keytool -exportcert -alias stratus -keystore "$work/stratus.p12" -storepass "$STORE_PASSWORD" \
        -file "$work/stratus.crt" &&
    cp -L "$java_home/lib/security/cacerts" "$work/truststore" && chmod u+w "$work/truststore" &&
    keytool -importcert -noprompt -alias stratus-stub -file "$work/stratus.crt" \
        -keystore "$work/truststore" -storepass "$STORE_PASSWORD"
} >"$work/keytool.log" 2>&1 || { cat "$work/keytool.log" >&2; echo "services.sh: cannot make the keys" >&2; exit 1; }

java "$(dirname "$0")/StratusStub.java" "$STRATUS_PORT" "$work/stratus.p12" "$STORE_PASSWORD" \
    >"$work/stratus.log" 2>&1 &
pids+=($!)
wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/$STRATUS_PORT"

export JAVA_TOOL_OPTIONS="-Dredis.sentinels=127.0.0.1:$SENTINEL_PORT \
-Dstratus.internal.domain=localhost:$STRATUS_PORT -Daccounts.internal.domain=localhost:$STRATUS_PORT \
-Dstratus.client_id=test-client -Dstratus.client_secret=test-secret -Dstratus.refresh_token=test-refresh \
-Djavax.net.ssl.trustStore=$work/truststore -Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD"
"$@"
