#!/usr/bin/env bash
# Compiles the app's and the libraries' resources with aapt into target/resources.ap_ and writes R.java for each package.
set -euo pipefail
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")"
T=${1:-$PWD/target}; rm -rf $T/libres $T/generated-sources/r; mkdir -p $T/libres $T/generated-sources/r
rm -rf $T/aar; mkdir -p $T/aar $T/classes
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"
  [ -f "$T/aar/$n/classes.jar" ] && { unzip -qo "$T/aar/$n/classes.jar" -d $T/classes || [ $? = 11 ]; }
done
S=(); P=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$T/libres/$n"; S+=(-S "$T/libres/$n"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
find $T/libres -maxdepth 2 -type d -regex ".*-v3[1-9].*" -exec rm -rf {} +
find $T/libres -path "*values*" -name "*.xml" -exec sed -i -E "/<attr name=\"android:lStar\"\s*\/>/d" {} +
find $T/libres -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
EXTRA=$(IFS=:; echo "${P[*]}")
# The framework of API 29 lacks enableOnBackInvokedCallback (API 33): aapt gets a copy without it.
mkdir -p $T/manifest; sed 's/android:enableOnBackInvokedCallback="[a-z]*"//' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/manifest/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=eu.elderex.launcher
P
