#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks each AAR copied to target/aar, links the
# app's resources with theirs through Debian's aapt, writes R.java for ru.f1n and each AAR's package,
# puts each AAR's classes.jar into target/classes, and tells Robolectric where this build's
# manifest, assets and linked resources are.
set -e
cd "$(dirname "$0")"
B=$PWD
T=$B/target
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for f in "$T"/aar/*.aar; do
  a=${f%.aar}
  rm -rf "$a" && mkdir -p "$a" && (cd "$a" && jar xf "$f")
  if [ -f "$a/classes.jar" ]; then (cd "$T/classes" && jar xf "$a/classes.jar" && rm -rf META-INF); fi
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    RES+=(-S "$a/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.f1n
PROPS
