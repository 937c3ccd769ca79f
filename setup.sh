#!/usr/bin/env bash
# Installs what the build, the tests and the example need on a new machine (Debian, as root), and
# makes the Android SDK in .sdk/, example/local.properties and the example's release keystore.
set -euo pipefail
cd "$(dirname "$0")"

apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends \
  gradle libgradle-android-plugin-java libjaxb-java protobuf-compiler libprotobuf-java \
  android-sdk maven

m2=~/.m2/repository
android_all=$m2/org/robolectric/android-all/6.0.1_r3-robolectric-r1/android-all-6.0.1_r3-robolectric-r1.jar
dx=$m2/com/jakewharton/android/repackaged/dalvik-dx/9.0.0_r3/dalvik-dx-9.0.0_r3.jar
mvn -q dependency:get -Dtransitive=false -Dartifact=org.robolectric:android-all:6.0.1_r3-robolectric-r1
mvn -q dependency:get -Dtransitive=false -Dartifact=com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3

sdk=$PWD/.sdk
rm -rf "$sdk"
mkdir -p "$sdk/platforms/android-23" "$sdk/build-tools"
cp "$android_all" "$sdk/platforms/android-23/android.jar"
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=23\n' > "$sdk/platforms/android-23/source.properties"
touch "$sdk/platforms/android-23/build.prop"
cp -rL /usr/lib/android-sdk/build-tools/debian "$sdk/build-tools/29.0.3"
mkdir -p "$sdk/build-tools/29.0.3/lib"
cp "$dx" "$sdk/build-tools/29.0.3/lib/dx.jar"

echo "sdk.dir=$sdk" > example/local.properties
rm -f example/release.keystore
keytool -genkeypair -keystore example/release.keystore -storetype JKS -storepass example \
  -keypass example -alias example -keyalg RSA -keysize 2048 -validity 10000 \
  -dname "CN=Heap example"
