#!/usr/bin/env bash
# Starts the program with what it needs: Redis on 127.0.0.1:6379, the MinIO stand-in s3rver on 127.0.0.1:4569,
# then the built jar.
# The data of the run (nea.properties, the H2 database) lives under $NEA_HOME (./data/act.nea).
set -euo pipefail
cd "$(dirname "$0")"
export NEA_HOME="${NEA_HOME:-$PWD/data/act.nea}"
mkdir -p "$NEA_HOME/conf" "$NEA_HOME/db"
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1
if ! (exec 3<>/dev/tcp/127.0.0.1/4569) 2>/dev/null; then
  mkdir -p "$NEA_HOME/s3rver"
  nohup npx -y s3rver@3.7.1 -d "$NEA_HOME/s3rver" -a 127.0.0.1 -p 4569 > "$NEA_HOME/s3rver.log" 2>&1 &
  for i in $(seq 1 120); do (exec 3<>/dev/tcp/127.0.0.1/4569) 2>/dev/null && break; sleep 1; done
fi
[ -f target/leap-1.0.0.jar ] || mvn -B -q package -DskipTests
exec java -jar target/leap-1.0.0.jar "$@"
