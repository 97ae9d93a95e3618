#!/usr/bin/env bash
# Makes test certificates for trying the connector against the SÚKL stand-in (stubs/SuklStub.java):
#   DIR/server.p12        key and certificate of the stand-in (CN and SAN localhost, 127.0.0.1)
#   DIR/cert/server.cer   the stand-in's certificate, which the connector trusts
#   DIR/podpis.p12        a signing certificate (nameCACert)
#   DIR/ssl.p12           an SSL client certificate (nameSSLCert)
# Every key store has the password PASSWORD. Existing files are kept.
# Usage: stubs/make-certs.sh DIR [PASSWORD]    (default password: heslo123)
set -eu
dir=${1:?usage: make-certs.sh DIR [PASSWORD]}
pw=${2:-heslo123}
keytool=${KEYTOOL:-keytool}
mkdir -p "$dir/cert"
make() {  # file alias dname [extension]
  [ -f "$dir/$1" ] && return 0
  "$keytool" -genkeypair -keystore "$dir/$1" -storetype PKCS12 -storepass "$pw" -keypass "$pw" \
    -alias "$2" -dname "$3" -keyalg RSA -keysize 2048 -validity 365 ${4:+-ext "$4"}
}
make server.p12 server "CN=localhost" "SAN=dns:localhost,ip:127.0.0.1"
make podpis.p12 podpis "CN=MUDr. Test Podpis"
make ssl.p12 ssl "CN=Test SSL klient"
[ -f "$dir/cert/server.cer" ] || "$keytool" -exportcert -rfc -keystore "$dir/server.p12" -storepass "$pw" \
  -alias server -file "$dir/cert/server.cer"
