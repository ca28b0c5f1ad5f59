#!/usr/bin/env bash
# The build's Android step, run by Maven before compiling: unpacks the AARs that Maven copied to
# target/aar, puts their classes where javac and the tests find them, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into R sources and a resource apk, which
# Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=$PWD/node_modules/@capacitor/android/capacitor/src/main
[ -d "$capacitor" ] || { echo "Capacitor is missing: run npm ci first" >&2; exit 1; }

rm -rf "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=(-S "$PWD/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  unpacked=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$unpacked"
  for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$unpacked/res" ]; then
    # aapt 1 knows no <id name=…/> tag
    find "$unpacked/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$unpacked/res")
    packages+=:$(grep -o 'package="[^"]*"' "$unpacked/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done

cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M "$PWD/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" \
  -A "$target/assets" \
  --custom-package ir.beldezo.app --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=ir.beldezo.app
EOF
