#!/bin/sh
# Starts the program in MicroEmulator's window (a 240x320 screen) with the servers it needs.
# Under no display:  xvfb-run -s "-screen 0 640x560x24" ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=test
stubs/servers.sh start
exec java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088 -cp "$(cat target/emulator.classpath)" \
    org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad target/MIDletPOPS.jad --appclasspath target/midletpops.jar principal.MIDletPOPS
