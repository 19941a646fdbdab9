#!/usr/bin/env bash
# Starts the services the library talks to, on loopback: Redis and one Sentinel (Debian's
# redis-server) watching it as "srpcaRedis". Runs the command it is given with their settings in
# JAVA_TOOL_OPTIONS, then stops what it started and exits with the command's status.
# Usage: stubs/services.sh CMD [ARG...]
set -u
REDIS_PORT=16390
SENTINEL_PORT=26390
work=$(mktemp -d)
pids=()

stop() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
    wait 2>/dev/null
    rm -rf "$work"
}
trap stop EXIT

wait_for() {
    for _ in $(seq 100); do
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

export JAVA_TOOL_OPTIONS="-Dredis.sentinels=127.0.0.1:$SENTINEL_PORT"
"$@"
