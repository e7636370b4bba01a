#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, androidx.test's into target/test-classes)
# and runs aapt once for R and the resource package that Robolectric loads.
set -euo pipefail
fw="$1"
t="$2"
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
  fi
  case "$n" in
    androidx.test*) dest=$t/test-classes ;;
    *) dest=$t/classes ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$fw" -J $t/generated-sources/r \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.cardview:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition \
  -F $t/resources.ap_
