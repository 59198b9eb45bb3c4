#!/bin/sh
# The start: the hub stand-in and the app's launcher, Select, in Robolectric inside a
# loopback-only network namespace, driven by steps from a file, or from stdin without one.
# SSID names the phone's Wi-Fi (Home); HUB_VERSION and HUB_PASSWORD set up the hub stand-in.
set -e
cd "$(dirname "$0")"
steps=$(mktemp)
cat "${1:-/dev/stdin}" > "$steps"
mvn -B -q test-compile dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5 >&2
unshare -n sh -c "ip link set lo up && mvn -B -q -o surefire:test -Dtest=Start -Dsteps=$steps \
  -Dssid='${SSID:-Home}' -Dhub.version='${HUB_VERSION:-3.3.6}' -Dhub.password='${HUB_PASSWORD:-}'"
