#!/usr/bin/env bash
# What Android's Gradle build does for the app, with Debian's aapt: puts each AAR's classes on the
# class path (target/classes), links the app's, Capacitor's and the AARs' resources into the APK that
# Robolectric loads, and writes the R classes that Capacitor's and the AARs' code read.
set -euo pipefail
target=$1 cap=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 refuses <id name="…"/> in values files ("Found tag id where item is expected")
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
