#!/usr/bin/env bash
# Builds the library and runs every test.
set -e
cd "$(dirname "$0")"
mvn -B -q test
