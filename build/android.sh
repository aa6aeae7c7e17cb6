#!/bin/bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin at generate-sources:
# unpacks each AAR (classes onto the class path), makes R and resources.ap_ with Debian's aapt, tells
# Robolectric where they are, and makes the self-signed localhost key that the Dropbox stand-in serves.
# Arguments: local repository, framework-res.apk, the main AARs, the test AARs.
set -euo pipefail
repo=$1 framework=$2 main_aars=$3 test_aars=$4
res_dirs=() packages=()

unpack() { # scope, classes dir, AAR paths
  local scope=$1 classes=$2 aar rel art dest jar
  for aar in $3; do
    rel=${aar#"$repo"/}
    art=$(dirname "$(dirname "$rel")")
    dest=target/aars/$scope/$(dirname "$art" | tr / .).$(basename "$art")
    mkdir -p "$dest" "$classes"
    unzip -qo "$aar" -d "$dest"
    for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dest/res" ]; then
      res_dirs+=("$dest/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dest/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
}

unpack main target/classes "$main_aars"
unpack test target/test-classes "$test_aars"

mkdir -p target/generated-sources/r
args=()
for dir in $(printf '%s\n' "${res_dirs[@]}" | sort); do args+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res \
  "${args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_

config=target/test-classes/com/android/tools
mkdir -p "$config"
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$PWD/target/resources.ap_"
  echo "android_custom_package=com.velsarel.projectcamera"
} > "$config/test_config.properties"

[ -f target/localhost.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 -keystore target/localhost.p12 \
  -storepass changeit -keypass changeit 2>/dev/null
