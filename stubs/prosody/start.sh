#!/bin/bash
# Starts Debian's prosody as the program's Jabber server (a plain stand-in setup for runs and
# tests): usage  stubs/prosody/start.sh <workdir>
# Writes <workdir>/prosody.cfg.lua, keeps data, pid and log in <workdir>, starts prosody in the
# background, waits until 127.0.0.1:5222 answers and makes the users: the program's (from the
# activation the station stand-in hands out), friend/friendpass, carol/carolpass and
# zedalert_station/alertpass.
# Stop it with  kill $(cat <workdir>/prosody.pid)
set -e
work=$(mkdir -p "$1" && cd "$1" && pwd)
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$work/data"
sed -e "s|@WORK@|$work|g" -e "s|@STUBS@|$stubs|g" "$stubs/prosody.cfg.lua" > "$work/prosody.cfg.lua"
prosody -F --config "$work/prosody.cfg.lua" >> "$work/prosody.out" 2>&1 &
i=0
until (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
    i=$((i + 1))
    [ $i -lt 100 ] || { echo "prosody did not start, see $work/prosody.log" >&2; exit 1; }
    sleep 0.1
done
ctl() { prosodyctl --config "$work/prosody.cfg.lua" "$@" >/dev/null; }
ctl register 5a1d2c3e4f5061728394a5b6c7d8e9f0 vendor.example 0345a1d2c3e4f5061728394a5b6c7d8e9f0
ctl register friend vendor.example friendpass
ctl register carol vendor.example carolpass
# the station's alert sender ("zedalert_" messages)
ctl register zedalert_station vendor.example alertpass
echo "prosody on 127.0.0.1:5222 (components 5347), pid $(cat "$work/prosody.pid" 2>/dev/null)"
