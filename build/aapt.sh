#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go to target/classes), then makes R and
# the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
res= packages=
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither android:lStar (API 31) nor the short <id name="x"/>.
    grep -rlE 'android:lStar|<id name' "$dir/res" | xargs -r sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g'
    res="$res -S $dir/res"
    [ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages "${packages#:}" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=hu.callemex.callemex\n' \
    "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
