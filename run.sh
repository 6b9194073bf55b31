#!/usr/bin/env bash
# Starts the game (or another MIDlet of the jar, e.g. BillingExample) in MicroEmulator's window at 240x320.
# Build first: mvn -q package -DskipTests
set -e
cd "$(dirname "$0")"
EMU=$(mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=/dev/stdout)
exec java -cp "$EMU" org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/cmidlet.jar "${1:-CMIDlet}" 2>&1
