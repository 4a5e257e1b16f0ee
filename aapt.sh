#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes in
# target/classes, merges the app's and Capacitor's assets into target/assets, and packages the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, writing the R
# classes of Capacitor and of each AAR (the app's own R is src/main/java/ph/renvolin/app/R.java).
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt 1 takes neither <id name="x"/> nor android:lStar, which its framework lacks.
  find "$d/res" -name 'values*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#"android:lStar"/>#"android_lStar" format="float"/>#' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -rf assets && mkdir -p assets generated-sources/r && cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A assets -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F resources.ap_
