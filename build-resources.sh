#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and links the app's resources with aapt:
# writes R (target/generated-sources/r), target/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$target/aar-res/$name
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        (cd "$out" && unzip -q -o "$aar")
        if [ -f "$out/classes.jar" ]; then
            (cd "$target/classes" && unzip -q -o "$out/classes.jar" && rm -rf META-INF)
        fi
    fi
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        resdirs+=(-S "$out/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=de.garderix.terratestapp
PROPS
