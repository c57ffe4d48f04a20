#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. Puts the AARs' classes
# into target/classes, links the app's, Capacitor's and the AARs' res with Debian's aapt into
# target/resources.ap_ (with Capacitor's assets), writes an R class for Capacitor and each AAR
# package, and points Robolectric at the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/assets "$gen"
mkdir -p target/classes target/assets "$gen" target/test-classes/com/android/tools

res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" '*.class' -d target/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <id> only as <item type="id">, and framework-res (API 29) has no android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's/<id name=/<item type="id" name=/; s#<attr name="android:lStar"/>##' {} +
        res+=(-S "$dir/res")
    fi
done

cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F target/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar, the attr dropped above; its own lStar stands in.
find "$gen" -name R.java -exec sed -i \
    's/\( *public static \(final \)\?int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\3/' {} +

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.renvelor.qingkongweather
PROPS
