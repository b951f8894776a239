#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (called from pom.xml through maven-antrun-plugin):
#   resources   unpack the AARs' classes into target/classes and run Debian's aapt (R.java, resources.ap_)
#   test-setup  unpack test-scope AARs into target/test-classes; make the stand-in servers'
#               keystore and the hosts file that points their names at this machine
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of AARs, $2 = class output
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    fi
    if [ ! -e "$d/.unpacked" ] || [ ! -e "$2/.aar-$(basename "$d")" ]; then
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
      done
      touch "$d/.unpacked" "$2/.aar-$(basename "$d")"
    fi
  done
}

case "${1:-}" in
resources)
  unpack $T/aar $T/classes
  args=() packages=()
  for d in $T/aar-x/*/; do
    [ -e "$T/aar/$(basename "$d").aar" ] || continue
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -d "$d/res" ] && [ -n "$p" ] && packages+=("$p")
  done
  out=$T/generated-sources/r
  newest=$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $T/resources.ap_ 2>/dev/null | head -1 || true)
  if [ ! -e $T/resources.ap_ ] || [ -n "$newest" ]; then
    mkdir -p "$out"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
      -S src/main/res "${args[@]}" -A src/main/assets -J "$out" -F $T/resources.ap_ \
      --extra-packages "$(IFS=:; echo "${packages[*]}")"
  fi
  ;;
test-setup)
  unpack $T/aar-test $T/test-classes
  echo "${3:-127.0.0.1} api.vendor.example account.vendor.example" > $T/hosts
  echo "127.0.0.1 localhost" >> $T/hosts
  if [ ! -e $T/stub.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
      -keystore $T/stub.p12 -storepass "${2:-changeit}" -dname "CN=api.vendor.example" \
      -ext SAN=dns:api.vendor.example,dns:account.vendor.example -noprompt
  fi
  ;;
*) echo "usage: $0 resources|test-setup" >&2; exit 2;;
esac
