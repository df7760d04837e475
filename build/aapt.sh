#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar-main and target/aar-test, links the app's resources with theirs through Debian's aapt
# (R classes and the resource apk), and puts each AAR's classes on the compile or test classpath.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
declare -A seen
for scope in main test; do
    classes=$top/classes
    [ $scope = test ] && classes=$top/test-classes
    mkdir -p "$classes"
    for aar in "$top"/aar-$scope/*/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ -n "${seen[$name]:-}" ] && continue   # the test scope lists main's AARs again
        seen[$name]=1
        dir=$top/aar-unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        [ $scope = main ] || continue
        # aapt v1 knows <item type="id">, not the newer <id> form
        for values in "$dir"/res/values*/*.xml; do
            [ -e "$values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$values"
        done
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done

mkdir -p "$top/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$top/generated-sources/aapt" -F "$top/resources.ap_"

# Robolectric reads the app's resources and manifest from here
mkdir -p "$top/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$top/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$top/test-classes/com/android/tools/test_config.properties"
