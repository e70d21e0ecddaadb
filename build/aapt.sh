#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library AARs, rewrites what aapt v1
# rejects in them, links all resources with Debian's aapt (R classes and target/resources.ap_),
# and puts the libraries' classes where javac and surefire find them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3*
  find "$d/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
    -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g' \
    -e 's#<dimen name="m3_fab_corner_size">30%</dimen>#<item name="m3_fab_corner_size" type="dimen" format="fraction">30%</item>#' \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g'
  [ -d "$d/res/layout" ] && sed -i 's#"@id/#"@+id/#g' "$d"/res/layout/*.xml
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  -J $T/generated-sources/aapt --extra-packages "$extra" -F $T/resources.ap_
# R.java of the app is kept by hand in src/main/java; res/values/public.xml pins its numbers.
rm -f $T/generated-sources/aapt/selderia/notes/R.java
for f in $T/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aar/test-$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=selderia.notes
P
