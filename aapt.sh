#!/usr/bin/env bash
# Build step run by the pom: unpacks each AAR's classes into the class output folder and links
# the app's resources with every AAR's res/ through Debian's aapt (R.java and the resource package).
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK
set -e
base=$(cd "$(dirname "$0")" && pwd)
aars=$1 classes=$2 rdir=$3 apk=$4
mkdir -p "$classes" "$rdir"
res=() pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  if [ -d "$d/res" ]; then
    # Old aapt rejects the short <id name="x"/> form.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
IFS=:
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs[*]}" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk"
