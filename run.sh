#!/bin/sh
# Starts the program in MicroEmulator's window (a 240x320 screen) with the servers it needs.
# Under no display:  xvfb-run -s "-screen 0 640x560x24" ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=test
stubs/servers.sh start
# The phone's memory card for JSR-75 (FileBrowser lists roots whose names hold ':').
card=target/phone/.microemulator/filesystem/C:
mkdir -p "$card/pictures" "$card/music"
[ -f "$card/pictures/strip.png" ] || cp src/main/resources/icons.png "$card/pictures/strip.png"
[ -f "$card/music/tone.mp3" ] || printf 'ID3' > "$card/music/tone.mp3"
exec java -Duser.home="$PWD/target/phone" -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088 -cp "$(cat target/emulator.classpath):target/classes" \
    org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    --impl org.microemu.cldc.sms.SmsPushRegistry \
    --propertiesjad target/MIDletPOPS.jad --appclasspath target/midletpops.jar principal.MIDletPOPS
