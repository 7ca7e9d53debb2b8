#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars onto the class path, then links the app's
# resources with theirs through aapt: R.java for each package that reads an R, and
# target/resources.ap_ with the config Robolectric reads to find them.
# Usage (run by Maven in generate-sources): scripts/android-resources.sh <framework-res.apk>
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

# Packages whose R the app's code reads (imported, or unqualified in that package). No R is
# generated for com.quanovo.webview, com.quanovo.common and the manifest's com.quanovo.ble: they
# hold hand-written R classes.
packages=(com.quanovo.ysjk app.privacy app.flutter.audio com.quanovo.base com.quanovo.bridge
  com.huawei.hms.scankit com.quanovo.support.permission com.quanovo.lepu com.eltalix.obdetor
  com.quanovo.gallery app.permission)

# Test-only AARs that Robolectric brings go on the test class path.
test_only=" monitor espresso-idling-resource "

res_args=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  out="$target/classes"
  [[ "$test_only" == *" $name "* ]] && out="$target/test-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [[ "$test_only" == *" $name "* ]] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
# assets the tests play (Robolectric reads assets from the packaged table only)
asset_args=(); [ -d src/test/assets ] && asset_args=(-A src/test/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the hand-written R pieces keep their packages' R
rm -rf "$target/generated-sources/r/com/quanovo/webview" "$target/generated-sources/r/com/quanovo/common" \
  "$target/generated-sources/r/com/quanovo/ble"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
