#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes) and
# builds every Android resource with Debian's aapt into one resource APK, target/resources.ap_,
# with R classes for Capacitor's and each library's package.
set -e
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/android-attrs"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/android-attrs/res/values"
res="-S src/main/res -S $capacitor/res"
packages=""
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$OLDPWD/$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
# androidx.core uses android:lStar and the manifest android:dataExtractionRules (API 31), which
# Debian's framework (API 29) lacks: a tiny resource APK for package android gives them with
# their real ids.
cat > "$target/android-attrs/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$target/android-attrs/res/values/android-attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$target/android-attrs/AndroidManifest.xml" -S "$target/android-attrs/res" -I "$framework" -F "$target/android-attrs.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$target/android-attrs.apk" \
  $res -A src/main/assets -A "$capacitor/assets" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}" -F "$target/resources.ap_"
