#!/usr/bin/env bash
# Starts the loader in IcedTea-Web's javaws from a local site: ./run.sh [main]
set -euo pipefail
cd "$(dirname "$0")"
MAIN=${1:-Game}
PORT=${PORT:-8000}
KEY=000102030405060708090a0b0c0d0e0f

need=()
command -v javaws >/dev/null || need+=(icedtea-netx)
command -v xvfb-run >/dev/null || need+=(xvfb)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi

mvn -B -q package -DskipTests
site=target/site
rm -rf "$site" target/game target/demo.jks
mkdir -p "$site/enc" target/game
javac -d target/game stubs/Game.java
for f in target/game/*.class; do
	openssl enc -aes-128-ecb -K "$KEY" -in "$f" -out "$site/enc/$(basename "$f" .class)"
done
cp target/loader.jar "$site/loader.jar"
jar uf "$site/loader.jar" -C "$site/enc" .
rm -rf "$site/enc"
keytool -genkeypair -keystore target/demo.jks -storepass demopass -alias demo -keyalg RSA -dname CN=demo -validity 2 -noprompt
jarsigner -keystore target/demo.jks -storepass demopass "$site/loader.jar" demo
sed -e "s/@PORT@/$PORT/" -e "s/@MAIN@/$MAIN/" stubs/loader.jnlp > "$site/loader.jnlp"

python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$site" &
server=$!
trap 'kill $server' EXIT
sleep 1
run=(javaws -Xnofork -Xtrustall -headless "http://127.0.0.1:$PORT/loader.jnlp")
if [ -z "${DISPLAY:-}" ]; then
	run=(xvfb-run -a "${run[@]}")
fi
"${run[@]}"
