#!/bin/sh
# Resource step of the Maven build: unpacks the AARs' classes into target/classes, links
# src/main/res with the AARs' res through Debian's aapt (Android 10 framework-res) and writes
# every R class the sources import, and Robolectric's test_config.properties.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
S=""; P="com.milerio.android:com.milerio.android.commons:com.milerio.inventory.android.res:res:com.google.zxing.client.android"
for a in $T/aar/*.aar; do
  n=$T/aar/$(basename $a .aar); mkdir -p $n
  unzip -o -q $a classes.jar 'res/*' AndroidManifest.xml -d $n 2>/dev/null || true
  [ -f $n/classes.jar ] && unzip -o -q $n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $n/res ]; then S="$S -S $n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages $P -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -I $FW -F $T/resources.ap_
for a in $T/aar-test/*.aar; do
  unzip -p $a classes.jar > $T/aar-test/classes.jar && unzip -o -q $T/aar-test/classes.jar -d $T/test-classes -x 'META-INF/*'
done
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
