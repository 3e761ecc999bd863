#!/usr/bin/env bash
# Runs after maven-dependency-plugin copied the AARs into target/aar-files (app) and target/aar-test-files (all).
# Unpacks them, puts their classes on the class path, runs aapt -> R.java + resources.ap_,
# and writes com/android/tools/test_config.properties for Robolectric.
# args: basedir builddir aapt framework-res.apk jar
set -euo pipefail
BASE=$1; OUT=$2; AAPT=$3; FRAMEWORK=$4; JAR=$5
AARS=$OUT/aar; GEN=$OUT/generated-sources/r
CLASSES=$OUT/classes; TCLASSES=$OUT/test-classes
CFG=$TCLASSES/com/android/tools
mkdir -p "$CLASSES" "$TCLASSES" "$GEN" "$CFG"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

# extract zip $1 into dir $2 (unzip if present: much faster than starting the JDK's jar tool each time)
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi; }
unpack() { # unpack AAR $1 to target/aar/<name>/, extract its classes.jar + libs/*.jar into class dir $2
  local f=$1 cls=$2 d=$AARS/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; x "$f" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$cls"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$cls"; done
  rm -f "$cls/META-INF/MANIFEST.MF"
  echo "$d"
}

resargs=(-S "$BASE/src/main/res")
pkgs=()
for f in "$OUT"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d=$(unpack "$f" "$CLASSES")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax in newer AARs: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# test-only AARs (e.g. androidx.test:monitor from Robolectric): classes only, onto the test class path
for f in "$OUT"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  [ -f "$OUT/aar-files/$(basename "$f")" ] && continue
  unpack "$f" "$TCLASSES" >/dev/null
done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${resargs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n1)
cat > "$CFG/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=$pkg
P
echo "aapt: R for $pkg + ${#pkgs[@]} library packages: $extra"
