#!/usr/bin/env bash
# Unpacks the .aar libraries (classes into target/classes, resources beside them) and runs aapt,
# which writes R.java for the app and for each library package, and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target; OUT=${AAPT_OUT:-$T}
mkdir -p $T/classes $T/aar $OUT/generated-sources/r
args=() ; pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $OUT/generated-sources/r -F $OUT/resources.ap_
