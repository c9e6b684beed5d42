#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes beside the app's (target/classes) or the tests' (target/test-classes), and links
# the app's resources with theirs through Debian's aapt, which writes R for the app and each AAR.
set -euo pipefail
cd "$(dirname "$0")"
res=() packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    case $aar in */test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    mkdir -p "$classes"
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$classes"
    if [[ $aar == */main/* && -d $dir/res && -n $(ls -A "$dir/res") ]]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
