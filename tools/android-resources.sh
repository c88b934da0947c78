#!/bin/bash
# Puts the AARs' classes on the class path and builds R and the resource apk with Debian's aapt.
# Run by Maven at generate-sources (pom.xml); the AARs come from copy-dependencies into target/aars.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-exploded $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
resdirs=()
pkgs=(com.google.android.gms)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-exploded/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  # classes.jar and libs/*.jar go straight into the class output (the class path of compile and test)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x "META-INF/*" -d $T/classes || [ $? -eq 11 ]; fi
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.selralix.socialafire | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -F $T/resources.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.selralix.socialafire
PROPS
