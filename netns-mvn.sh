#!/usr/bin/env bash
# Runs Maven inside a private network namespace, so that the app's broadcast search and the
# stand-ins never reach a real network (shared/GUIDE.md "Network").
#   ./netns-mvn.sh [maven arguments]     default: test
# Everything Maven needs is resolved online first; inside the namespace Maven runs offline.
# The namespace has lo and one veth pair v0/v1 with the test address 169.254.10.1/16 on v0.
set -euo pipefail
cd "$(dirname "$0")"
[ $# -gt 0 ] || set -- test
# Online: plugins, dependencies and the surefire provider (no test runs here).
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c '
  set -e
  ip link set lo up
  ip link add v0 type veth peer name v1
  ip addr add 169.254.10.1/16 brd + dev v0
  ip link set v1 up
  ip link set v0 up
  exec mvn -o -B "$@"' netns "$@"
