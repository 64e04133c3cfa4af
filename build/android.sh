#!/usr/bin/env bash
# Unpacks each AAR, puts its classes.jar on the class path (target/classes), then makes R and the resource APK with
# Debian's aapt from src/main/AndroidManifest.xml, src/main/res and the AARs' res/, and writes the
# test_config.properties through which Robolectric finds them.  Usage: build/android.sh FRAMEWORK-RES.APK
set -euo pipefail
cd "$(dirname "$0")/.."
fw=${1:-/usr/share/android-framework-res/framework-res.apk}
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-config/com/android/tools" src/main/assets
res=()
pkgs=()
for a in "$t"/aars/*.aar; do
	d=${a%.aar}
	[ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
	case $(basename "$d") in
	androidx.test.*)
		# Robolectric's own test AARs: classes for the tests only
		[ -f "$t/test-libs/.$(basename "$d")" ] || { mkdir -p "$t/test-libs" && (cd "$t/test-libs" && unzip -qo "$d/classes.jar" && touch ".$(basename "$d")"); }
		continue ;;
	esac
	if [ -f "$d/classes.jar" ] && [ ! -f "$t/classes/.$(basename "$d")" ]; then
		(cd "$t/classes" && unzip -qo "$d/classes.jar" && touch ".$(basename "$d")")
	fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I "$fw" --extra-packages "$extra" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.soldalix.groups
PROPS
