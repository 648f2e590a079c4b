#!/bin/sh
# Stand-in update server (for the unreachable https://updates.example): makes, in out/, a
# self-signed certificate for updates.example, the app JVM's trust store and its hosts file.
set -e
cd "$(dirname "$0")"
mkdir -p out
cd out
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=updates.example \
    -addext subjectAltName=DNS:updates.example -keyout server.key -out server.crt
rm -f truststore.p12
keytool -importcert -noprompt -alias updates.example -file server.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit
echo '127.0.0.1 updates.example' > hosts
echo "made $(pwd)/server.crt server.key truststore.p12 hosts"
