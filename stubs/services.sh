#!/usr/bin/env bash
# Stands in for the app's servers on this machine: the REST backend (stubs/backend, http://127.0.0.1:8077/api/v1/)
# and the XMPP chat server (prosody with stubs/prosody/prosody.cfg.lua, host "localhost", port 5222, STARTTLS).
# Usage: stubs/services.sh start | stop | run <command...>   (env BACKEND_PORT, default 8077)
# Every start begins from the seed data: the run folder (logs, chat data, certificate) is made anew.
# `run` exports CHAT_TRUST_OPTS (the -Djavax.net.ssl.trustStore* options) for the command.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
TARGET=$ROOT/stubs/backend/target
RUN=$TARGET/run
TRUST=$TARGET/chat-truststore.p12
PORT=${BACKEND_PORT:-8077}
export CHAT_RUN=$RUN PROSODY_CFG=$ROOT/stubs/prosody/prosody.cfg.lua
export CHAT_TRUST_OPTS="-Djavax.net.ssl.trustStore=$TRUST -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"

stop() {
    for n in backend prosody; do
        [ -f "$RUN/$n.pid" ] || continue
        pid=$(cat "$RUN/$n.pid")
        kill "$pid" 2>/dev/null
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        rm -f "$RUN/$n.pid"
    done
}

chat_up() {
    timeout 5 openssl s_client -connect 127.0.0.1:5222 -starttls xmpp -xmpphost localhost -CAfile "$RUN/certs/localhost.crt" \
        -verify_hostname localhost -verify_return_error </dev/null >/dev/null 2>&1
}

start() {
    stop
    mkdir -p "$TARGET"
    mvn -q -B -f "$ROOT/stubs/backend/pom.xml" package >"$TARGET/build.log" 2>&1 || { cat "$TARGET/build.log" >&2; return 1; }
    rm -rf "$RUN" "$TRUST" && mkdir -p "$RUN/data" "$RUN/certs" || return 1
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
        -keyout "$RUN/certs/localhost.key" -out "$RUN/certs/localhost.crt" >/dev/null 2>&1 || return 1
    keytool -importcert -noprompt -alias localhost -file "$RUN/certs/localhost.crt" -keystore "$TRUST" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || return 1
    prosody --config "$PROSODY_CFG" -F </dev/null >"$RUN/prosody.out" 2>&1 &
    echo $! >"$RUN/prosody.pid"
    java -Djava.awt.headless=true -cp "$TARGET/classes:$TARGET/lib/*" \
        backend.Backend "$PORT" "$ROOT/stubs/backend/seed.json" </dev/null >"$RUN/backend.log" 2>&1 &
    echo $! >"$RUN/backend.pid"
    for _ in $(seq 120); do
        if curl -fs "http://127.0.0.1:$PORT/api/v1/utils/terms" >/dev/null && chat_up; then
            echo "services up: backend http://127.0.0.1:$PORT/api/v1/ (log $RUN/backend.log)," \
                "chat localhost:5222 (log $RUN/prosody.log), trust store $TRUST (PKCS12, changeit)" >&2
            return 0
        fi
        for n in backend prosody; do
            kill -0 "$(cat "$RUN/$n.pid")" 2>/dev/null || { echo "$n died:" >&2; tail -n 20 "$RUN/$n".{log,out} >&2 2>/dev/null; stop; return 1; }
        done
        sleep 0.5
    done
    echo "services did not come up; logs in $RUN" >&2
    stop
    return 1
}

case "$1" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        start || exit 1
        trap 'stop; exit 130' INT TERM
        "$@"
        rc=$?
        stop
        exit $rc ;;
    *) echo "usage: $0 start|stop|run <command...>" >&2; exit 2 ;;
esac
