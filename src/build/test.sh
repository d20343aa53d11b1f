#!/usr/bin/env bash
# Builds, then runs the tests in a network namespace of their own that has only a loopback, where
# the router's LAN gateway 192.168.2.1 is a local address: the standby tests' router agent listens
# there, and no test can send a packet off this machine. Needs root (unshare).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test -Dtest=None -Dsurefire.failIfNoSpecifiedTests=false
# Surefire fetches its JUnit 4 provider only when a test runs: fetch it while the network is there.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec unshare -n bash -c 'ip link set lo up && ip addr add 192.168.2.1/32 dev lo && mvn -o -B surefire:test'
