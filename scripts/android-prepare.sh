#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (env: BASEDIR, TARGET, APP_PACKAGE, JETIFY).
#  1. jetifies the support-library AARs named in $JETIFY (file-name prefixes), with scripts/Jetify.java
#  2. unpacks every AAR copied by maven-dependency-plugin to $TARGET/aar (main) and $TARGET/aar-test (test);
#     classes.jar + libs/*.jar are unzipped into $TARGET/classes (main) or $TARGET/test-classes (test)
#  3. aapt2 compile of each AAR's res/ + the app's src/main/res, one aapt2 link against framework-res.apk:
#     R.java for the app package, and (scripts/RClasses.java) one for every library package -> $TARGET/generated-sources/r
#     binary resources + assets -> $TARGET/android/resources.ap_
#     (linked with the manifest merged by scripts/ManifestMerge.java)
#  4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}  # Debian, API 29
AAPT2=${AAPT2:-aapt2}
JAVA=${JAVA:-java}             # the JDK Maven runs on (set by the pom)
MIN_SDK=${MIN_SDK:-21}
A=$TARGET/android; X=$A/aar
mkdir -p "$X" "$A/flat" "$A/jetified" "$TARGET/classes" "$TARGET/test-classes"

# The app has no AndroidManifest.xml in the repo: use src/main/AndroidManifest.xml if present, else a minimal one.
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
if [ ! -f "$MANIFEST" ]; then
  MANIFEST=$A/AndroidManifest.xml
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">\n  <application/>\n</manifest>\n' "$APP_PACKAGE" > "$MANIFEST"
fi

# 1. Jetifier (android.support.* -> androidx.*) for the AARs that need it
AARS=()
for aar in "$TARGET"/aar/*.aar; do
  name=$(basename "$aar")
  for p in ${JETIFY:-}; do
    if [[ $name == "$p"* ]]; then
      out=$A/jetified/$name
      [ "$out" -nt "$aar" ] || "$JAVA" -cp "$TARGET/jetifier/*" "$BASEDIR/scripts/Jetify.java" "$aar" "$out"
      aar=$out; break
    fi
  done
  AARS+=("$aar")
done

unpack() {  # $1 = aar, $2 = where its classes go; prints the unpacked folder
  local out=$X/$(basename "$1" .aar)
  if [ ! -f "$out/.done" ] || [ "$1" -nt "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"; unzip -qo "$1" -d "$out"; touch "$out/.done"
  fi
  for j in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA "$2/META-INF/versions" "$2/module-info.class"
  echo "$out"
}

# 2+3. unpack, compile res
OVERLAYS=(); ASSETS=(); PACKAGES=(); LIB_MANIFESTS=()
for aar in "${AARS[@]}"; do
  d=$(unpack "$aar" "$TARGET/classes")
  LIB_MANIFESTS+=("$d/AndroidManifest.xml")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class for every library with resources or R symbols: only the symbols of its R.txt (all if it has none)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    if [ -s "$d/R.txt" ]; then PACKAGES+=("$pkg=$d/R.txt"); elif [ -d "$d/res" ]; then PACKAGES+=("$pkg="); fi
  fi
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    flat=$A/flat/$(basename "$d").zip
    [ "$flat" -nt "$d/.done" ] || "$AAPT2" compile --dir "$d/res" -o "$flat"
    OVERLAYS+=(-R "$flat")
  fi
done
# test-only AARs (Robolectric's androidx.test:monitor...): $TARGET/aar-test holds all AARs, skip the main ones
for aar in "$TARGET"/aar-test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$TARGET/aar/$(basename "$aar")" ] && unpack "$aar" "$TARGET/test-classes" >/dev/null
done

# The app's own resources come last: as the last overlay they override every library.
if [ -d "$BASEDIR/src/main/res" ]; then
  rm -f "$A/flat/app.zip"; "$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$A/flat/app.zip"
  OVERLAYS+=(-R "$A/flat/app.zip")
fi
[ -d "$BASEDIR/src/main/assets" ] && ASSETS+=(-A "$BASEDIR/src/main/assets")

# The merged manifest goes into resources.ap_: Robolectric (binary resources) parses the manifest from there.
"$JAVA" "$BASEDIR/scripts/ManifestMerge.java" "$MANIFEST" "$A/AndroidManifest.merged.xml" "${LIB_MANIFESTS[@]}"

rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
"$AAPT2" link -I "$FRAMEWORK" --manifest "$A/AndroidManifest.merged.xml" --auto-add-overlay "${OVERLAYS[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PACKAGE" --java "$TARGET/generated-sources/r" --output-text-symbols "$A/R.txt" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version 29 \
  -o "$A/resources.ap_"
# R classes of the libraries (what aapt2 --extra-packages pkg1:pkg2... would do, minus ~2 MB of source each)
"$JAVA" "$BASEDIR/scripts/RClasses.java" "$A/R.txt" "$TARGET/generated-sources/r" "${PACKAGES[@]}"

# 4. Robolectric config (binary resources mode), read from the test class path
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$A/resources.ap_
android_merged_manifest=$A/AndroidManifest.merged.xml
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: ${#AARS[@]} AARs, $(( ${#OVERLAYS[@]} / 2 )) res sets linked -> $A/resources.ap_"
