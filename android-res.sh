#!/usr/bin/env bash
# Android build step for a plain-Maven build (run by exec-maven-plugin in generate-sources).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Input : $2/aar/main/*.aar, $2/aar/test/*.aar (copied there by maven-dependency-plugin)
# Output: AAR classes unpacked into $2/classes (main) and $2/test-classes (test-only AARs),
#         R.java for the app and every AAR package in $2/generated-sources/aapt,
#         the binary resource package $2/resources.ap_ that Robolectric loads.
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ] || ! command -v unzip >/dev/null; then
  echo "android-res.sh: needs Debian's aapt, android-framework-res and unzip:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
X=$OUT/aar-unpacked; GEN=$OUT/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$OUT/classes" "$OUT/test-classes"

# 1. Unpack every AAR; its classes.jar (and libs/*.jar) go on the class path.
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
done

# 2. Resource dirs and R packages of the main AARs.
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=""
for d in "$X"/main/*/; do
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the <id name="x"/> shorthand that newer AARs use.
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # the AAR's code uses its own <package>.R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done

# 3. Debian's framework-res.apk is API 29; androidx.core declares android:lStar (API 31).
#    A tiny extra "android" package gives aapt that attribute at its real id.
FWX=$OUT/aapt-fwext; mkdir -p "$FWX/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FWX/AndroidManifest.xml"
cat > "$FWX/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$FWX/AndroidManifest.xml" -S "$FWX/res" -F "$FWX/fwext.apk"

# 4. Compile resources: R.java (app + every AAR package) and resources.ap_.
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$FWX/fwext.apk" \
  -J "$GEN" --extra-packages "$PKGS" -F "$OUT/resources.ap_" 2>&1 \
  | { grep -v 'ResourceType W .*0x01010647\|entry count inconsistent' || true; }
test -s "$OUT/resources.ap_"
echo "android-res.sh: R for $(find "$GEN" -name R.java | wc -l) packages, $OUT/resources.ap_"
