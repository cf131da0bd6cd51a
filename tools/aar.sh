#!/bin/bash
# Android resources and AAR classes for the Maven build (no Android Gradle plugin here); run by antrun.
#  - every AAR that maven-dependency-plugin copied to target/aar/{main,all}: classes.jar (and libs/*.jar) into
#    target/classes (main) or target/test-classes (test only); res/, R.txt and the manifest into target/aar/x/<name>
#  - aapt (Debian): R.java for the app and for every library package, all with the same ids, and
#    target/resources.ap_ (resources.arsc, res/, binary manifest, assets) = Robolectric's android_resource_apk
# usage: aar.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1; target=$2
aar=$target/aar/x
rdir=$target/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk     # Debian android-framework-res (aapt cannot read android-all)
rm -rf "$rdir" "$aar"; mkdir -p "$rdir" "$aar" "$target/classes" "$target/test-classes"
for f in "$target"/aar/all/*.aar; do
  n=$(basename "$f" .aar); d=$aar/$n
  out=$target/test-classes; [ -f "$target/aar/main/$n.aar" ] && out=$target/classes
  unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$out" -x 'META-INF/*.kotlin_module'; mkdir -p "$out/META-INF"
    # two AARs may ship the same module file name: keep each under its own name
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -q -p "$j" "$m" > "$out/META-INF/${n}_$(basename "$m")"
    done
  done
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"/*/AndroidManifest.xml | sort -u | paste -sd: -)
# aapt1 (Android 10) does not know the <id name="x"/> shorthand that aapt2-era AARs use
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$aar"/*/res/values*/*.xml
# framework-res.apk is API 29: drop declare-styleable entries for newer framework attrs (e.g. android:lStar)
fwattrs=$(aapt dump resources "$fw" | sed -n 's/.*android:attr\/\([A-Za-z_]*\).*/\1/p' | sort -u)
for a in $(grep -rhoE '<attr name="android:[A-Za-z_]+"' "$aar"/*/res/values*/*.xml | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u); do
  grep -qx "$a" <<<"$fwattrs" || sed -i -E "/<attr name=\"android:$a\"[[:space:]]*\/>/d" "$aar"/*/res/values*/*.xml
done
# the app's res first: with --auto-add-overlay the first -S wins on a clash
res_args=(-S "$base/src/main/res")
for d in "$aar"/*/res; do [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && res_args+=(-S "$d"); done
asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  "${asset_args[@]}" -I "$fw" -J "$rdir" --extra-packages "$pkgs" -F "$target/resources.ap_"
