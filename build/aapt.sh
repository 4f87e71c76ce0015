#!/bin/bash
# Unpacks the AARs, puts their classes on the classpath and makes R and the resource apk with aapt.
set -e
aar=$1; target=$2
mkdir -p "$target"; aar=$(cd "$aar" && pwd); target=$(cd "$target" && pwd)
classes=$target/classes; testclasses=$target/test-classes
mkdir -p "$classes" "$testclasses" "$target/generated-sources/r" "$testclasses/com/android/tools"
cd "$aar"
res=(); pkgs=()
for f in *.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q "../$f")
  case $d in monitor|espresso-idling-resource) out=$testclasses;; *) out=$classes;; esac
  [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$aar/$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$aar/$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cd - >/dev/null
base=$(cd "$target/.." && pwd)
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# aapt writes a Manifest.java too; the checked-in src/main/java/us/talvotix/Manifest.java stands for it.
rm -f "$target/generated-sources/r/us/talvotix/Manifest.java"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=us.talvotix
PROPS
