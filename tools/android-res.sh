#!/usr/bin/env bash
# Android resources + AAR classes for a Maven build, no Android SDK.
# usage: android-res.sh BASEDIR TARGETDIR
# in:  TARGET/aar/main/*.aar, TARGET/aar/test/*.aar (maven-dependency-plugin copy-dependencies),
#      src/main/AndroidManifest.xml, src/main/res, src/main/assets
# out: AAR classes in TARGET/classes (main) and TARGET/test-classes (test),
#      TARGET/robo/resources.ap_, library R classes in TARGET/generated-sources/aar-r,
#      TARGET/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAN=$B/src/main/AndroidManifest.xml
X=$T/aar/x; G=$T/generated-sources/aar-r; C=$T/aapt2; O=$T/robo
rm -rf "$X" "$G" "$C"; mkdir -p "$X" "$G" "$C" "$O" "$T/classes" "$T/test-classes"
# Debian's framework-res.apk is API 29: newer framework attrs that AndroidX resources name
# (android:lStar, API 31) and the manifest's newer foreground service types (camera, microphone,
# API 30) come from a tiny extra "android" package built by aapt -x
mkdir -p "$C/fwx/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$C/fwx/AndroidManifest.xml"
cat > "$C/fwx/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/><flag name="mediaPlayback" value="0x02"/><flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/><flag name="connectedDevice" value="0x10"/><flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/>
  </attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
  <public type="id" name="connectedDevice" id="0x0102021d"/><public type="id" name="dataSync" id="0x01020239"/>
  <public type="id" name="location" id="0x01020316"/><public type="id" name="mediaPlayback" id="0x01020326"/>
  <public type="id" name="mediaProjection" id="0x01020327"/><public type="id" name="phoneCall" id="0x010203b1"/>
  <public type="id" name="camera" id="0x01020600"/><public type="id" name="microphone" id="0x01020601"/>
</resources>
XML
aapt package -f -x -M "$C/fwx/AndroidManifest.xml" -S "$C/fwx/res" -F "$C/framework-extra.apk"
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | sed 's/package="\(.*\)"/\1/'; }
APP_PKG=$(pkg_of "$MAN")
extra=(); overlays=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$X/$n
    [ "$scope" = test ] && [ -e "$T/aar/main/$n.aar" ] && continue   # already on the main class path
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # resources of each AAR, compiled once
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$C/$n.zip"
        overlays+=(-R "$C/$n.zip")
      fi
      p=$(pkg_of "$d/AndroidManifest.xml")
      if [ -s "$d/R.txt" ] && [ "$p" != "$APP_PKG" ] && [ ! -e "$B/src/main/java/${p//.//}/R.java" ]; then extra+=("$p"); fi
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$out"; fi   # META-INF/*.kotlin_module must come along
    done
  done
done
# source library modules given as DIR=PACKAGE (res/ and assets/ under DIR/src/main)
libassets=()
for m in "${@:3}"; do
  md=${m%%=*}; mp=${m#*=}; mn=$(basename "$md")
  if [ -d "$md/src/main/res" ]; then aapt2 compile --dir "$md/src/main/res" -o "$C/mod-$mn.zip"; overlays+=(-R "$C/mod-$mn.zip"); fi
  [ -d "$md/src/main/assets" ] && libassets+=(-A "$md/src/main/assets")
  extra+=("$mp")
done
aapt2 compile --dir "$B/src/main/res" -o "$C/app.zip"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
assets+=("${libassets[@]}")
ex=$(IFS=:; echo "${extra[*]-}")
aapt2 link -I "$C/framework-extra.apk" -I "$FW" --manifest "$MAN" -o "$O/resources.ap_" --auto-add-overlay "${overlays[@]}" -R "$C/app.zip" "${assets[@]}" \
  --java "$G" --non-final-ids ${ex:+--extra-packages "$ex"}
rm -f "$G/${APP_PKG//.//}/R.java"   # the hand-written R.java of the app stays the only one
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$MAN" "$O/resources.ap_" "$APP_PKG" \
  > "$T/test-classes/com/android/tools/test_config.properties"
