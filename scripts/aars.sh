#!/bin/bash
# Puts the fetched AARs on the class paths and makes R and the resource apk with Debian's aapt.
#   scripts/aars.sh main   classes.jar of each main AAR -> target/classes; R.java; target/resources.ap_
#   scripts/aars.sh test   classes.jar of each test AAR -> target/test-classes; Robolectric's test config
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Unzips a jar's classes into a folder; a jar that holds nothing but its manifest is fine (unzip's 11).
classes() { [ ! -f "$1" ] || unzip -o -q "$1" -x 'META-INF/MANIFEST.MF' -d "$2" || [ $? = 11 ]; }
if [ "$1" = test ]; then
    for aar in "$T"/aars/test/*.aar; do
        rm -rf "$T/aar-tmp"
        unzip -o -q "$aar" classes.jar -d "$T/aar-tmp" || [ $? = 11 ]
        classes "$T/aar-tmp/classes.jar" "$T/test-classes"
    done
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=it.cyronor
PROPS
    exit 0
fi
packages=""
res=(-S src/main/res)
for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar-res/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -o -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do classes "$jar" "$T/classes"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages${packages:+:}$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads neither <id name=".."/> nor android:lStar, which some AARs carry.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p "$T/generated-sources/r"
packages=$(tr ':' '\n' <<< "$packages" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
