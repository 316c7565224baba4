#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
# class path (target/classes, test AARs into target/test-classes), makes R and the resources APK with aapt, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/android" src/main/assets

unpack() { # $1 = folder of copied AARs, $2 = where their classes go
  [ -d "$1" ] || return 0
  (cd "$1" && find . -name '*.aar') | while read -r rel; do
    dir=$t/aar/${rel%.aar}
    mkdir -p "$dir" && unzip -qo "$1/$rel" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/aars-test" "$t/test-classes"

res_args=(-S src/main/res)
packages=com.prinorio.baselibrary:com.prinorio.coremodule:com.prinorio.funds:com.prinorio.cost
for manifest in $(find "$t/aar" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  case "$dir" in */aar/androidx/*) continue ;; esac
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_" --extra-packages "$packages"
# src/main/java holds the app's Manifest class itself.
find "$t/generated-sources/r" -name Manifest.java -delete

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/android/resources.ap_
android_custom_package=com.prinorio.leasing
EOF
