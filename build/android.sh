#!/usr/bin/env bash
# The Android step of the Maven build (generate-sources): puts the AndroidX/Google classes on the
# class path, builds the resource table and R classes with aapt, and writes Robolectric's config.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
android=$target/android
framework=/usr/share/android-framework-res/framework-res.apk

# Classes: each AAR's classes.jar and libs/*.jar, and the plain jars, unpacked once.
if [ ! -f "$android/unpacked" ]; then
  for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for file in "$android/$kind"/*; do
      case $file in
        *.aar)
          dir=$android/aar/$kind/$(basename "$file" .aar)
          rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
          for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
          done ;;
        *.jar) unzip -qo "$file" -d "$out" ;;
      esac
    done
  done
  touch "$android/unpacked"
fi

# Resources: the app's own and every main AAR's, in the forms that aapt v1 reads.
res_args=()
packages=()
for dir in "$android"/aar/main/*; do
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen=$android/gen
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$android/resources.ap_"
javac --release 17 -nowarn -d "$target/classes" $(find "$gen" -name R.java)

# Robolectric reads the app's manifest and resources from that table.
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$android/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
