#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the support library's AARs (their classes.jar into target/classes, so that javac and
# the tests see them), then links their res/ and the app's with Debian's aapt2, which writes the
# R classes, the resource apk and the test_config.properties that Robolectric reads.
set -e
t=target
# The tests inline R's ids, so they are compiled anew with each new R.
rm -rf $t/generated-sources/r $t/test-classes
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
overlays=()
packages=()
for aar in $(find $t/aars -name '*.aar' | sort); do
    d=${aar%.aar}
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        overlays+=(-R "$d/res.zip")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
aapt2 link -o $t/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids src/main/stable-ids.txt \
    --auto-add-overlay "${overlays[@]}" -R $t/app-res.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.brilatra.musicspeedyr
PROPS
