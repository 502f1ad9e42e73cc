#!/usr/bin/env bash
# Unzips each AAR, puts its classes.jar on the class path (target/classes, or target/test-classes for
# the test-only AARs), runs Debian's aapt over the app's res/ and every AAR's res/ (one id table, R for
# the app, for each library package and for the bundled SDKs jitsdk and xpay), and writes the file
# that tells Robolectric where the app's manifest and compiled resources are.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=""; P="com.peldavel.jitsdk:it.evroza.xpay"
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  # unzip exits 11 when the -x pattern matched nothing: that is not an error
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
  [ -d $d/res ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $P -F $T/resources.ap_ --non-constant-id
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gardalio.webtic2
android_merged_assets=$PWD/src/main/assets
P
for a in $T/aar-test/*.aar; do
  [ -f $T/aar/$(basename $a) ] && continue
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $T/test-classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
done
exit 0
