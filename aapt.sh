#!/usr/bin/env bash
# Unpacks each AAR of the build: its classes.jar goes into the classes, its res/ to aapt, which
# makes the R classes (the app's and each AAR's package) and the resource APK Robolectric loads.
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_DIR FRAMEWORK_RES OUTPUT_APK
set -e
aars=$1 classes=$2 rdir=$3 framework=$4 out=$5
res='' pkgs='com.connectsdk'
for a in $(find "$aars" -name '*.aar' | sort); do
  rm -rf "$a.d"; unzip -qo "$a" -d "$a.d"
  [ ! -f "$a.d/classes.jar" ] || unzip -qo "$a.d/classes.jar" -d "$classes"
  [ ! -d "$a.d/res" ] || res="$res -S $a.d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a.d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I "$framework" --extra-packages "$pkgs" -F "$out"
