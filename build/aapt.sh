#!/usr/bin/env bash
# Does for Maven what the Android build does: unpacks the AARs that build/pom copied into
# target/aars, puts their classes on the class path (target/classes), compiles all resources with
# Debian's aapt into one resource APK with R.java for the app and every library package, and tells
# Robolectric where the APK, manifest and assets are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-config/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d $T/classes -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; }
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_custom_package=com.sibimobilelab.amazebrowses
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
