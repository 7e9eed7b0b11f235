#!/usr/bin/env bash
# Starts the program with what it needs: Redis on 127.0.0.1:6379, then the built jar.
# The data of the run (nea.properties, the H2 database) lives under $NEA_HOME (./data/act.nea).
set -euo pipefail
cd "$(dirname "$0")"
export NEA_HOME="${NEA_HOME:-$PWD/data/act.nea}"
mkdir -p "$NEA_HOME/conf" "$NEA_HOME/db"
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1
[ -f target/leap-1.0.0.jar ] || mvn -B -q package -DskipTests
exec java -jar target/leap-1.0.0.jar "$@"
