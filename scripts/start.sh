#!/usr/bin/env bash
# Builds the app and starts it under Robolectric with the start console on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true -Xmx3g --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.quanovo.ysjk.StartConsole
