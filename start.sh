#!/bin/sh
# Starts the database (if it is not running), then the server in R3Server. The server runs until stopped.
set -e
REPO=$(cd "$(dirname "$0")" && pwd)
"$REPO/db/mariadb.sh" start
cd "$REPO"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cd R3Server
export PRICER_HOME="$REPO"
# the back-office message and result folders of the installation
mkdir -p "$REPO/PFIFiles/MessageFiles" "$REPO/PFIFiles/ResultFiles"
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED -Djava.library.path=/usr/lib/jni -cp "$REPO/target/classes:$(cat "$REPO/target/classpath.txt")" se.tortevio.bootloader.Server "$@"
