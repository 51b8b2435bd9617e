#!/bin/bash
# Starts (or stops) the servers the program and its tests need, all on this machine:
#   the station HTTP stand-in (stubs/station, proxy port 8088), Debian's prosody (stubs/prosody,
#   5222 and the component port 5347) and the transports stand-in (stubs/transports).
# usage: stubs/servers.sh start|stop      (from anywhere; state in target/servers)
cd "$(dirname "$0")/.."
work=target/servers
mkdir -p "$work"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { for i in $(seq 150); do up "$1" && return 0; sleep 0.2; done; echo "port $1 did not open" >&2; return 1; }
case "$1" in
start)
    if ! up 8088; then
        java stubs/station/StationServer.java 8088 > "$work/station.log" 2>&1 &
        echo $! > "$work/station.pid"
    fi
    up 5222 || stubs/prosody/start.sh "$work/prosody" || exit 1
    if ! up 5348; then
        java stubs/transports/TransportServer.java > "$work/transports.log" 2>&1 &
        echo $! > "$work/transports.pid"
    fi
    wait_port 8088 && wait_port 5348
    ;;
stop)
    for p in "$work/station.pid" "$work/transports.pid" "$work/prosody/prosody.pid"; do
        [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
