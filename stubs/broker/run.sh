#!/usr/bin/env bash
# Stand-in for the broker's servers: starts redis-server on loopback (first free port from 6379, no
# persistence, the default user's password is "" so that Jedis' AUTH "" succeeds), then the broker,
# which prints the directory URL to give the app (AppManager.jsonServerUrl).
# Usage: stubs/broker/run.sh [httpPort, default 8080]
set -e
cd "$(dirname "$0")"
port=6379
while (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do port=$((port + 1)); done
[ -f target/classpath.txt ] || (cd ../.. && mvn -B -ntp -q -f stubs/broker/pom.xml package)
redis-server --bind 127.0.0.1 --port $port --save '' --appendonly no --logfile '' \
  --user default on resetpass '>' '~*' '&*' '+@all' >/dev/null &
redis=$!
trap 'kill $redis' EXIT
until [ "$(redis-cli -p $port -a '' --no-auth-warning ping 2>/dev/null)" = PONG ]; do sleep 0.2; done
java -cp "target/classes:$(cat target/classpath.txt)" com.lanredor.broker.BrokerKt "${1:-8080}" 127.0.0.1:$port
