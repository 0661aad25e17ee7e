#!/usr/bin/env bash
# Prepares the Android parts of the Maven build:
#  - unpacks the AAR dependencies (gathered by maven-dependency-plugin into target/aars) and puts
#    their classes into target/classes, where javac, kotlinc and the tests see them;
#  - compiles their res/ and src/main/res with aapt2, links them against Debian's framework-res.apk
#    into target/resources.ap_ and makes the R classes of the app, of each AAR and of the lib
#    packages that use an R of their own;
#  - copies src/main/java and stubs/ into target/src, leaving out the files named as arguments;
#  - tells Robolectric where the linked resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-zips $T/src
mkdir -p $T/aar $T/res-zips $T/classes $T/src $T/test-classes/com/android/tools
pkgs=(lib.player lib.utils lib.downloader lib.theme lib.signup)
links=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # The support library's resources clash with AndroidX's, which hold the same ones: only its R
  # classes are made (from the AndroidX resources), through --extra-packages.
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $n != com.android.support.* ]]; then
    aapt2 compile --dir "$d/res" -o "$T/res-zips/$n.zip"
    links+=(-R "$T/res-zips/$n.zip")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o $T/res-zips/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" \
  -R $T/res-zips/app.zip --java $T/src --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o $T/resources.ap_

cp -r src/main/java/. $T/src/
[ -d stubs ] && cp -r stubs/. $T/src/
for f in "$@"; do rm -f "$T/src/$f"; done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dradefen
PROPS
