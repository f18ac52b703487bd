#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes (Maven puts
# no AAR on a class path), and runs aapt over src/main/res, src/test/res and the AARs' res: it writes
# com.talbenia.lib.R and the AARs' R classes, the resources apk, and the test_config.properties that
# Robolectric reads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
[ -d src/test/res ] && res+=(-S src/test/res)
packages=()
for file in "$aar"/*.aar; do
	dir=${file%.aar}
	[ -d "$dir" ] || unzip -qo "$file" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
	done
	# The AppLovin SDK is taken for its classes only.
	case $(basename "$dir") in applovin-sdk-*) continue;; esac
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	if [ -d "$dir/res" ]; then
		# aapt v1 refuses <id name="x"/> where an <item> is expected.
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
		res+=(-S "$dir/res")
	fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.talbenia.lib
PROPERTIES
