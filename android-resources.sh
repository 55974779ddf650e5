#!/usr/bin/env bash
# Run by mvn (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links every res/ with Debian's aapt into
# target/resources.ap_ for Robolectric, writes the R classes and merges the assets.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
  [ -d "$dir/res" ] || continue
  # Debian's aapt rejects <id name="..."/> in values; <item type="id"> means the same.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $t/assets && mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.ap_ \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"
