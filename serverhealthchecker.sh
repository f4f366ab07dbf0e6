#!/bin/sh
# Starts the server health checker. Run it from the server's home folder: the tool takes the
# working folder as the server home. JAVA_OPTS is passed to java.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java $JAVA_OPTS -cp "$DIR/target/ITOMHealthChecker_Base.jar:$DIR/stubs/target/AdventNetUpdateManagerInstaller.jar" com.calvodex.itom.healthchecker.standalone.base.HealthCheckExecutor "$@"
