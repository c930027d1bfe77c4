#!/usr/bin/env bash
# Avvia le applet nel loro host, javaws di IcedTea-Web (pacchetto Debian icedtea-netx), contro i
# sostituti del server web (porta 8082) e del portale della CA (porta 8081). Vedi README.
#   host/run.sh servers          compila, firma il jar e avvia i due server (resta in primo piano)
#   host/run.sh sign|setup|token avvia l'applet di host/<nome>.jnlp (serve un display); con
#                                ELLIPS_CARD_DIR=<cartella> la carta sostitutiva e' "inserita"
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
servers)
    mvn -B -q -DskipTests package
    mkdir -p run/docs run/posts
    # javaws esegue con tutti i permessi solo un jar firmato: chiave usa e getta, mai nel repository
    [ -f run/host.p12 ] || keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 30 \
        -dname CN=localhost -keystore run/host.p12 -storepass changeit >/dev/null
    cp target/security-applet.jar run/docs/
    jarsigner -keystore run/host.p12 -storepass changeit run/docs/security-applet.jar host >/dev/null
    [ -f run/docs/documento.txt ] || echo "Documento di prova da firmare." > run/docs/documento.txt
    exec java -cp target/security-applet.jar standin.Servers 8081 8082 run/docs run/posts stubs/ca-users.properties
    ;;
sign|setup|token)
    exec javaws ${ELLIPS_CARD_DIR:+-J-Dellips.card.dir=$ELLIPS_CARD_DIR} -Xnofork -nosecurity -Xtrustall "host/$1.jnlp"
    ;;
*)
    echo "uso: host/run.sh servers | sign | setup | token" >&2
    exit 2
    ;;
esac
