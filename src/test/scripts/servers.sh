#!/usr/bin/env bash
# Starts and stops every server the tests need, all on 127.0.0.1:
#   16379 standalone (config file, modules allowed), 16380 standalone (MIGRATE target),
#   16381 standalone with RediSearch, 16390 Python stand-in (stubs/server.py),
#   17001-17006 Redis Cluster (3 masters + 3 replicas),
#   16400 master, 16401 replica, 26400 sentinel (master name "mymaster").
# Usage: servers.sh start|stop|test   (test: start, run every test with Maven, stop; data, configs and logs in $RETHIS_TEST_DIR, default /tmp/rethis-test)
# A failed start stops what it started and keeps the logs.
set -uo pipefail

WORK="${RETHIS_TEST_DIR:-/tmp/rethis-test}"
REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/../../.." && pwd)"
STUB="$REPO/stubs/server.py"
MODULE=/usr/lib/redis/modules/redisearch.so
CLUSTER_PORTS=(17001 17002 17003 17004 17005 17006)
ALL_PORTS=(16379 16380 16381 16390 "${CLUSTER_PORTS[@]}" 16400 16401 26400)

fail() {
  echo "servers.sh: $1" >&2
  if [ -n "${2:-}" ] && [ -f "$2" ]; then
    echo "--- last lines of $2:" >&2
    tail -n 20 "$2" >&2
  fi
  [ -n "${STARTING:-}" ] && stop
  exit 1
}

cli() { timeout 3 redis-cli -h 127.0.0.1 -p "$@" 2>/dev/null; }

# Waits up to $2 seconds until the shell condition $1 holds.
wait_for() {
  local deadline=$((SECONDS + $2))
  until eval "$1"; do
    [ "$SECONDS" -ge "$deadline" ] && return 1
    sleep 0.2
  done
}

# Writes $WORK/PORT.conf from the common lines plus the given extra lines, then starts it daemonized.
start_redis() {
  local port=$1 binary=$2
  shift 2
  mkdir -p "$WORK/$port"
  {
    echo "port $port"
    echo "bind 127.0.0.1"
    echo "daemonize yes"
    echo "pidfile $WORK/$port.pid"
    echo "logfile $WORK/$port.log"
    echo "dir $WORK/$port"
    [ "$binary" = redis-server ] && printf '%s\n' 'save ""' "appendonly no"
    printf '%s\n' "$@"
  } > "$WORK/$port.conf"
  "$binary" "$WORK/$port.conf" > "$WORK/$port.out" 2>&1 || fail "$binary on port $port did not start" "$WORK/$port.out"
}

# Still running, or not yet past writing its pidfile.
alive() { [ ! -f "$WORK/$1.pid" ] || kill -0 "$(cat "$WORK/$1.pid")" 2> /dev/null; }

wait_ping() {
  local port
  for port in "$@"; do
    wait_for '[ "$(cli "$port" PING)" = PONG ] || ! alive "$port"' 20
    [ "$(cli "$port" PING)" = PONG ] || fail "server on port $port does not answer PING" "$WORK/$port.log"
  done
}

# True when every cluster node is ok, sees 6 connected nodes, and every replica's link is up.
cluster_ready() {
  local port nodes
  for port in "${CLUSTER_PORTS[@]}"; do
    cli "$port" CLUSTER INFO | grep -q '^cluster_state:ok' || return 1
    nodes="$(cli "$port" CLUSTER NODES)" || return 1
    [ "$(grep -c ' connected' <<< "$nodes")" -eq 6 ] || return 1
    [ "$(grep -c 'slave' <<< "$nodes")" -eq 3 ] || return 1
    grep -qE 'fail|handshake|noaddr' <<< "$nodes" && return 1
    if cli "$port" INFO replication | grep -q '^role:slave'; then
      cli "$port" INFO replication | grep -q '^master_link_status:up' || return 1
    fi
  done
}

sentinel_ready() {
  cli 16401 INFO replication | grep -q '^master_link_status:up' || return 1
  [ "$(cli 26400 SENTINEL get-master-addr-by-name mymaster | tr '\n' ' ')" = "127.0.0.1 16400 " ] || return 1
  [ -n "$(cli 26400 SENTINEL replicas mymaster)" ]
}

stop() {
  local pidfile pid pids=()
  [ -d "$WORK" ] || return 0
  for pidfile in "$WORK"/*.pid; do
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    # Only a process that is still one of ours (pid not reused by something else).
    if [ -n "$pid" ] && grep -qaE 'redis|server\.py' "/proc/$pid/cmdline" 2>/dev/null; then
      kill "$pid" 2>/dev/null && pids+=("$pid")
    fi
    rm -f "$pidfile"
  done
  for pid in "${pids[@]}"; do
    wait_for '! kill -0 "$pid" 2>/dev/null' 10 || kill -9 "$pid" 2>/dev/null
  done
  return 0
}

start() {
  local port args=()
  stop
  case "$WORK" in /tmp/?*) ;; *) fail "work dir $WORK must be under /tmp" ;; esac
  rm -rf "$WORK"
  mkdir -p "$WORK"
  for port in "${ALL_PORTS[@]}"; do
    cli "$port" PING > /dev/null && fail "port $port is already taken by a server this script did not start"
  done
  STARTING=1

  start_redis 16379 redis-server "enable-module-command yes"
  start_redis 16380 redis-server
  start_redis 16381 redis-server "loadmodule $MODULE"
  for port in "${CLUSTER_PORTS[@]}"; do
    start_redis "$port" redis-server "cluster-enabled yes" "cluster-config-file nodes-$port.conf" "cluster-node-timeout 2000"
  done
  start_redis 16400 redis-server
  start_redis 16401 redis-server "replicaof 127.0.0.1 16400"
  start_redis 26400 redis-sentinel "sentinel resolve-hostnames no" \
    "sentinel monitor mymaster 127.0.0.1 16400 1" \
    "sentinel down-after-milliseconds mymaster 1000" \
    "sentinel failover-timeout mymaster 5000"
  if [ -f "$STUB" ]; then
    (cd "$WORK" && PYTHONDONTWRITEBYTECODE=1 exec python3 "$STUB" 16390) < /dev/null > "$WORK/16390.log" 2>&1 &
    echo $! > "$WORK/16390.pid"
  fi

  wait_ping 16379 16380 16381
  echo "standalone: 16379, 16380 (MIGRATE target), 16381 (RediSearch) up"

  if [ -f "$STUB" ]; then
    wait_ping 16390
    echo "stand-in: stubs/server.py up on 16390"
  else
    echo "stand-in: $STUB not found, not started"
  fi

  wait_ping "${CLUSTER_PORTS[@]}"
  for port in "${CLUSTER_PORTS[@]}"; do args+=("127.0.0.1:$port"); done
  redis-cli --cluster create "${args[@]}" --cluster-replicas 1 --cluster-yes > "$WORK/cluster-create.log" 2>&1 \
    || fail "redis-cli --cluster create failed" "$WORK/cluster-create.log"
  wait_for cluster_ready 60 || fail "cluster on 17001-17006 not ready after 60 s" "$WORK/17001.log"
  echo "cluster: 17001-17006 ok (3 masters, 3 replicas)"

  wait_ping 16400 16401 26400
  wait_for sentinel_ready 30 || fail "sentinel on 26400 does not see master 16400 with its replica 16401" "$WORK/26400.log"
  echo "sentinel: master 16400, replica 16401, sentinel 26400 (mymaster) up"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  test)
    start
    (cd "$REPO" && mvn -B test)
    rc=$?
    stop
    exit $rc ;;
  *) echo "usage: $0 start|stop|test" >&2; exit 2 ;;
esac
