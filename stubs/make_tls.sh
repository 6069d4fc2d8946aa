#!/bin/sh
# Makes the host stand-in's self-signed certificate (standin-key.p12) and a trust store that holds
# it (standin-trust.p12), for the app's JVM (-Djavax.net.ssl.trustStore). Usage: make_tls.sh DIR
set -e
dir="$1"
mkdir -p "$dir"
[ -f "$dir/standin-trust.p12" ] && exit 0
keytool -genkeypair -alias standin -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=standin \
  -ext SAN=dns:pairing-relay.example,dns:updates.example,ip:127.0.0.1 \
  -keystore "$dir/standin-key.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$dir/standin-key.p12" -storepass standin -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" \
  -keystore "$dir/standin-trust.p12" -storetype PKCS12 -storepass standin
