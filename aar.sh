#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs and jars copied to target/aar into
# target/classes (androidx.test:monitor into target/test-classes), compiles the library's and
# the AARs' resources with Debian's aapt into R classes (target/r) and a resource apk, and tells
# Robolectric where that apk and the manifest are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/classes" "$t/r" "$t/aar-x" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for a in "$t"/aar/*; do
  out=$t/classes
  [[ $a == */monitor-* ]] && out=$t/test-classes
  if [[ $a == *.jar ]]; then unzip -qo "$a" -d "$out"; continue; fi
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # Three rewrites that aapt v1 needs.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
      -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/r" -F "$t/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
