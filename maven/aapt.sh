#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml and src/main/res, with the res/ of every unpacked AAR,
# into one resource package, using Debian's aapt against Debian's framework-res.apk.
# Writes R classes for the library packages that read their own R (the app's own R stays the
# checked-in android/R.java, whose ids res/values/public.xml keeps), and the properties that
# hand the package to Robolectric in its binary resource mode.
# Usage: aapt.sh <project root> <unpacked AARs> <output folder> <test classes folder>
set -euo pipefail
root=$1 aars=$2 out=$3 testclasses=$4
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/stage" "$out/r"
mkdir -p "$out/stage" "$out/r" "$testclasses/com/android/tools"
args=(-S "$root/src/main/res")
packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$out/stage/$name"
    args+=(-S "$out/stage/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt predates the <id name=".."/> form and API 31's android:lStar.
find "$out/stage" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>||g' {} +
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" -F "$out/resources.ap_" -J "$out/r" \
  --custom-package app.moneta.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$out/r/app/moneta/android/R.java"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=app.moneta.android
PROPS
