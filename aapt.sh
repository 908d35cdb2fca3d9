#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes) and links the app's, Capacitor's and their resources
# into target/app.apk, with R for Capacitor and each AAR.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res" pkgs=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res="$res -S $d/res" pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A ../src/main/assets -A $cap/assets \
  -I android-all-14.jar -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F app.apk
