#!/usr/bin/env bash
# Starts stubs/ConfigStub.java, the stand-in for the bootstrap config host and the API's ping, on
# 127.0.0.1:443 and :80 (root needed) with a certificate made here for every name in stubs/hosts, runs the
# given command, then ends the stub.
# Usage: bash stubs/with-stub.sh CONFIG_FILE COMMAND [ARGS...]
set -euo pipefail
cd "$(dirname "$0")/.."
config=$1
shift
work=stubs/work
rm -rf "$work"
mkdir -p "$work"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
keytool -genkeypair -keystore "$work/keystore.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 2 -dname CN=localhost -ext "SAN=$san" 2>/dev/null
keytool -exportcert -keystore "$work/keystore.p12" -storepass changeit -alias stub -rfc -file "$work/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$work/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$work/stub.cer" >/dev/null 2>&1
java stubs/ConfigStub.java 443 80 "$work/keystore.p12" changeit "$config" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do
    kill -0 $stub 2>/dev/null || { echo "stub did not start" >&2; exit 1; }
    sleep 0.2
done
"$@"
