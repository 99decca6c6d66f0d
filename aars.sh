#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds into target/classes, makes R
# and target/resources.ap_ with Debian's aapt, and points Robolectric at the manifest and resources.
set -e
t=target
rm -rf $t/aar-x $t/gen && mkdir -p $t/aar-x $t/gen $t/ids/values $t/classes $t/test-classes/com/android/tools
res= pkgs=
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $t/classes; done
  [ -d $d/res ] || continue
  # aapt1 knows no <id> tag, nor android: attributes declared again with a format.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt1 wants every @id/ that the AAR layouts use declared.
{ echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' $t/aar-x/*/res/layout* | sort -u | sed -E 's|@id/(.*)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -S $t/ids \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
