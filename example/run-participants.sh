#!/usr/bin/env bash
# Runs two participants of the example app (ExampleLauncher) side by side in one session, against
# the stand-ins that StandIns started. Builds once; each participant is its own process.
# Usage: example/run-participants.sh [session id] [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
session=${1:-1_MX4xMTI3fn5zdGFuZC1pbnN-}
seconds=${2:-20}

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath
classpath="target/test-classes:target/classes:$(cat target/example.classpath):target/aar/monitor/classes.jar"

participant() {
  java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/jni \
       -Dexample.name="$1" -Dexample.tone="$2" -Dexample.session="$session" -Dexample.seconds="$seconds" \
       -cp "$classpath" org.junit.runner.JUnitCore com.opentok.example.ExampleLauncher 2>/dev/null \
    | grep --line-buffered "^\[$1\]"
}

participant Alice 440 &
participant Bob 660 &
wait
