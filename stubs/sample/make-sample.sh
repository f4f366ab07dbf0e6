#!/bin/sh
# Stand-in for the host: lays out DIR as a sample server home, with a sample CA, a signer whose
# certificate the CA issues, and the patch DIR/sample.ppm that carries the sample hook, signed by
# the signer. Only keytool, jarsigner, javac, jar and the shell.
set -e
[ $# -eq 1 ] || { echo "Usage: make-sample.sh DIR" >&2; exit 1; }
SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/conf/OpManager" "$1/lib" "$1/work/patch/lib"
cd "$1"
PASS=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
kt() { keytool -noprompt -storepass "$PASS" -keypass "$PASS" -keyalg RSA "$@"; }

cat > conf/update_conf.xml <<XML
<UpdateConf><General ProductName="Sample Server" ProductVersion="1.0" SubProductName="Base"/></UpdateConf>
XML
echo "WEBSERVER_PORT=8060" > conf/OpManager/Ports.properties
echo "KeyStorePassword=$PASS" > conf/um_instance.config

kt -genkeypair -keystore work/ca.p12 -alias ca -dname "CN=Sample CA" -ext bc:c -validity 3650
kt -exportcert -rfc -keystore work/ca.p12 -alias ca -file ca.crt
kt -genkeypair -keystore work/signer.p12 -alias signer -dname "CN=Sample Signer"
kt -certreq -keystore work/signer.p12 -alias signer -file work/signer.csr
kt -gencert -rfc -keystore work/ca.p12 -alias ca -infile work/signer.csr -outfile signer.crt -validity 3650
kt -gencert -rfc -keystore work/ca.p12 -alias ca -infile work/signer.csr -outfile expired.crt -startdate -2d -validity 1
kt -importcert -keystore work/signer.p12 -alias ca -file ca.crt
kt -importcert -keystore work/signer.p12 -alias signer -file signer.crt
kt -importcert -keystore conf/calvodex.keyStore -alias signer -file signer.crt

# The server's own jar, and the hook that needs it, which reaches the server only inside the patch.
javac -d work/server "$SRC/DiskSpace.java"
jar cf lib/sample-server.jar -C work/server .
javac -d work/hook -cp work/server "$SRC/UpgradeBackupHandler.java"
jar cf work/patch/lib/healthcheck-hook.jar -C work/hook .
cat > work/patch/inf.xml <<XML
<Patch version="1.0.1">
  <Context name="Base">
    <PreInstall class="com/me/opmanager/migration/UpgradeBackupHandler.class">
      <Dependency>lib/healthcheck-hook.jar</Dependency>
    </PreInstall>
  </Context>
</Patch>
XML
jar cf sample.ppm -C work/patch .
jarsigner -keystore work/signer.p12 -storepass "$PASS" sample.ppm signer
rm -rf work
