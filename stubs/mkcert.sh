#!/usr/bin/env bash
# Stands in for the servers' real TLS certificates: makes the stand-in server's self-signed
# certificate for every host in stubs/hosts (OUTDIR/server.p12) and a trust store holding it
# (OUTDIR/trust.p12), both PKCS12 with password "changeit". Kept while newer than stubs/hosts.
# Usage: bash stubs/mkcert.sh OUTDIR
set -euo pipefail
out=${1:?usage: mkcert.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
[ "$out/server.p12" -nt "$here/hosts" ] && exit 0
keytool=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")ip:127.0.0.1
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/stub.crt"
"$keytool" -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -storetype PKCS12 \
    -keystore "$out/server.p12" -storepass changeit -dname CN=stub -ext "SAN=$san"
"$keytool" -exportcert -alias stub -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit \
    -rfc -file "$out/stub.crt"
"$keytool" -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit
