#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the support AARs, puts their
# classes on the class path, makes R and the resource apk with Debian's aapt, and writes the
# test_config.properties that tells Robolectric where the apk, manifest and assets are.
set -e
target=$1
aars=$target/aars; classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$classes" "$gen"
res="-S src/main/res"; pkgs=""
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.apk"
mkdir -p "$classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.miritix.alainmoloto\n' \
  "$target/resources.apk" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$classes/com/android/tools/test_config.properties"
