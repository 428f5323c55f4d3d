#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (Rx console on port 8091, PDMP on port 8092) and the PMIX inbound service
# on port 8080 with the example configuration of conf/ (catalina.home is this folder).
set -e
cd "$(dirname "$0")"
python3 stubs/rx_console.py 8091 stubs/console-data.json &
python3 stubs/pdmp.py 8092 stubs/pdmp-data.json &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -q -B spring-boot:run -Dspring-boot.run.jvmArguments="-Dcatalina.home=$PWD"
