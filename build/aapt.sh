#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR: R.java for the app and for each AAR
# package, the resources APK and the test config that Robolectric reads; puts the AARs' classes in
# target/classes so that compile and test class paths hold them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$base/src/main/res")
for file in "$target"/aar/*.aar; do
  dir=${file%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$file")
done
packages=()
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/r" "$target/classes/com/android/tools"
for dir in "$base/src/main/assets" "$target"/aar/*/assets; do
  [ -d "$dir" ] && cp -r "$dir"/. "$target/assets/"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
done
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bramerel.scanner
PROPS
