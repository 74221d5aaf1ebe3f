#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars and puts its classes on the class path
# (target/classes); links the app's, the AARs' and Capacitor's resources with Debian's aapt
# into one resource package carrying the assets; and writes every library's R class. The first
# commit's own com.garvebex.world.R and androidx.viewpager.R are compiled instead of aapt's.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf "$out/merged-assets" "$out/generated-sources/r" "$out/r-all"
mkdir -p "$out/merged-assets" "$out/generated-sources/r" "$out/r-all"
cp -r "$capacitor/assets/." src/main/assets/. "$out/merged-assets/"

mkdir -p "$out/classes"
resources=(-S src/main/res)
packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  (cd "$out/classes" && jar xf "../aars/$(basename "$dir")/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows an id only as <item type="id" name="..."/>, not as the newer <id name="..."/>.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    resources+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
rm -rf "$out/classes/META-INF"
resources+=(-S "$capacitor/res")

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$out/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/r-all" --extra-packages "$packages"

rm -f "$out/r-all/com/garvebex/world/R.java" "$out/r-all/androidx/viewpager/R.java"
cp -r "$out/r-all/." "$out/generated-sources/r/"
