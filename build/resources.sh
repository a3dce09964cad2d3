#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs, makes R and the resource APK
# with Debian's aapt, writes Robolectric's test_config.properties and builds the stand-ins of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=$1
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

# AARs: main ones (target/aar) into target/classes, test-only ones (target/aar-test) into test-classes
res_dirs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$aar" ] && { [[ $aar != $T/aar-test/* ]] || [ ! -e $T/aar/$name.aar ]; } || continue
  dir=$T/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=$T/classes
    case "$aar" in $T/aar-test/*) dest=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res_dirs[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:com.makeramen.roundedimageview
# the first commit holds its own Manifest classes
find $T/generated-sources/r -name Manifest.java -delete

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.gallazo.bbt
PROPS

# the backend stand-in's TLS certificate for the app's and Qiniu's hosts, and a trust store holding it
if [ ! -e $T/truststore.p12 ]; then
  san=$(awk '/^127/ {printf "%sdns:%s", n++ ? "," : "", $2}' stubs/hosts)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext SAN=$san -keystore $T/backend.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias backend -keystore $T/backend.p12 -storepass changeit -file $T/backend.cer
  keytool -importcert -noprompt -alias backend -file $T/backend.cer -keystore $T/truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi

# the VoIP engine stand-in
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/sipengine/sipengine.c \
  -o $T/native/libsipengine.so -lpthread
