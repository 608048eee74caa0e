#!/usr/bin/env bash
# Runs the SDK as a host app does, under Robolectric, against the backend stand-in
# (src/test/java/example/HostAppRun.java with campaigns.json; README "Start"). Needs
# scripts/install-build-deps.sh first. Robolectric's broadcast trace on stderr is left out.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Pstart test 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -v -e '^Intent = ' -e '^\[Robolectric\] WARN'
