#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would (run by pom.xml in generate-sources):
# puts the classes of the AARs (copied to target/aar) into target/classes, compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_, compiles the libraries' R classes,
# and tells Robolectric where the manifest and the binary resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.welromex.dbs.mobile
EOF
# Nothing changed since the last run: keep its output.
if [ -f "$T/resources.ap_" ] && [ -d "$T/classes/androidx" ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer "$T/resources.ap_" | head -1)" ]; then
  exit 0
fi

U=$T/aar-unpacked G=$T/generated-r
rm -rf "$U" "$G" && mkdir -p "$U" "$G"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$U/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 10 predates some of what the libraries use: <id> in values files, android:lStar,
    # and qualifiers of API 30 and up (which SDK 35 code paths don't need from these copies).
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$G" -F "$T/resources.ap_.tmp" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java, with its pinned ids, stays the app's own.
rm "$G/com/welromex/dbs/mobile/R.java"
find "$G" -name R.java -print0 | xargs -0 javac -nowarn --release 11 -d "$T/classes"
mv "$T/resources.ap_.tmp" "$T/resources.ap_"
