#!/bin/bash
# Builds the resource table with Debian's aapt: the app's res/ first, then every AAR's res/.
# Full R classes (final ids) for the app's packages; for each AAR package a trimmed R holding only
# the symbols of its own R.txt. Writes the resource apk and Robolectric's test_config.properties.
set -e
ROOT=$1; T=$2; AARS=$3
GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN" "$T/test-classes/com/android/tools" "$T/aapt"
PKGS=com.renreria.mate:com.renreria.mate.app:com.renreria.mate.onboarding:com.renreria.mate.pairing:com.renreria.mate.recognition:com.renreria.mate.settings:com.renreria.mate.templates:com.renreria.mate.uicommon:com.renreria.mate.connectivity:com.renreria.mate.criticalupdate:com.renreria.mate.permissions:com.renreria.preferences:com.renreria.uicomponents:com.renreria.authentication:com.renreria.nimbus.authentication
S=(-S "$ROOT/src/main/res")
for d in "$AARS"/*/; do [ -d "$d/res" ] && S+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" "${S[@]}" \
  -A "$ROOT/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$PKGS" --output-text-symbols "$T/aapt" -F "$T/resources.ap_"
for d in "$AARS"/*/; do
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ ! -f "$GEN/${pkg//.//}/R.java" ] || continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR==NR { if (NF>=4) { key=$1" "$2" "$3; val=$4; for (i=5;i<=NF;i++) val=val" "$i; ids[key]=val }; next }
    { if (NF<3) next; key=$1" "$2" "$3; if (!(key in ids) || done[key]++) next; t=$2; if (!(t in seen)) { seen[t]=1; order[++n]=t }
      body[t]=body[t] "    public static " ($1=="int[]"?"final int[] ":"final int ") $3 " = " ids[key] ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (i=1;i<=n;i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"; print "}" }' \
    "$T/aapt/R.txt" "$d/R.txt" > "$GEN/${pkg//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.renreria.mate
P
