#!/usr/bin/env bash
# Run by the build (generate-sources): puts the classes of the unpacked AARs on the class path
# (target/classes), compiles src/main/res with those AARs' resources into the resource package that
# Robolectric loads, and generates R for the app, for vpn.fast and for each AAR package that reads
# its own R at run time. androidx.lifecycle.runtime is left out: its R$id is in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=vpn.fast
for a in "$t"/aars/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # aapt reads ids declared as <item type="id">, not as the <id> that newer AARs hold
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != androidx.lifecycle.runtime ] && pkgs+=":$p"
done
# Kotlin module files of newer compilers than this build's stop its test compile
rm -f "$t"/classes/META-INF/*.kotlin_module
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=free.fast.vpn.com
PROPS
