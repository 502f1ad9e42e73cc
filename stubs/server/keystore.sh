#!/bin/sh
# Makes the stand-in's key pair (stubs/server): one self-signed certificate whose names cover every
# host in stubs/hosts. The store is both the server's key store and the tests' trust store.
# Usage: stubs/server/keystore.sh <store path, e.g. target/stub.jks> [password, default changeit]
set -e
out="$1"; pass="${2:-changeit}"
[ -n "$out" ] || { echo "usage: $0 <keystore path> [password]" >&2; exit 2; }
hosts="$(dirname "$0")/../hosts"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub.control.example, O=Stand-in" -ext "SAN=$san" \
    -keystore "$out" -storetype JKS -storepass "$pass" -keypass "$pass" 2>"$out.log" || { cat "$out.log" >&2; exit 1; }
rm -f "$out.log"
echo "keystore.sh: $out"
