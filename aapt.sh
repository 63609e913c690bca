#!/bin/bash
# Unpacks the AARs' classes into the build's classes folder and links the resources with Debian's aapt
# into R (generated-sources/r) and resources.ap_, which Robolectric reads. Argument: the build folder.
set -e
cd "$(dirname "$0")"
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r
RES=(); PK=()
for a in $T/aar/*.aar; do mkdir -p ${a%.aar} && unzip -q -o $a -d ${a%.aar}; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ]; then
    grep -rl '<id name' $d/res 2>/dev/null | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    RES+=(-S $d/res); PK+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${PK[*]}") -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
