#!/bin/bash
# Unpacks the AARs that Maven copied, links all resources with aapt, writes R.java and the resource APK.
set -e
T=target
rm -rf $T/aar-x; mkdir -p $T/aar-x $T/generated-sources/r $T/classes
S=(-S src/main/res); P=(); A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S+=(-S $d/res) && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dortatro.cain
P
for a in $T/test-aars/*.aar; do unzip -p $a classes.jar > $T/tmp.jar; (cd $T/test-classes && unzip -qo ../tmp.jar -x 'META-INF/*'); done
