#!/usr/bin/env bash
# Builds the library and runs every test, after starting the test hosts.
set -e
cd "$(dirname "$0")"
bash hosts/mariadb.sh
bash stubs/cups/start.sh
mvn -B test
