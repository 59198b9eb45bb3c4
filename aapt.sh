#!/bin/bash
# Builds R and the compiled resources with Debian's aapt, and unpacks the aars' classes.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes
S=(-S src/main/res); P=()
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  [ -d $d/res ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml 2>/dev/null || true
  # androidx.core 1.9 names android:lStar (API 31), which the API 29 framework lacks: an own attribute
  # of that name keeps the R field the core classes read, and it is never set.
  [ -d $d/res ] && sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $d/res/values/values.xml 2>/dev/null || true
  [ -d $d/res ] && S+=(-S $d/res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -d $d/res ] && P+=($pkg)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${P[*]}") -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=galvaria.orchestraoflights\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
