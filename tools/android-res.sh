#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  - the classes of every unpacked AAR (target/aar/*) into target/classes;
#  - Debian's aapt: R.java for the app and every library package, and the resource apk;
#  - com/android/tools/test_config.properties, through which Robolectric finds that apk and the manifest.
# Usage: android-res.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

# Unpack each AAR (target/aar/<group>.<artifact>.aar) into a folder of its own
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && touch "$dir"
    fi
done

# AAR classes, into target/classes (on every class path; Kotlin writes elsewhere, see pom.xml)
stamp=$target/aar-classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -newer "$stamp" -name '*.aar' -print -quit)" ]; then
    mkdir -p "$target/classes"
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; fi  # 11: nothing but META-INF
    done
    touch "$stamp"
fi

# aapt: the app's resources over the libraries' resources
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"

# Robolectric's view of the build
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lormerel.closet
EOF
