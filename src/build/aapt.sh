#!/usr/bin/env bash
# Runs in Maven's generate-sources. Unpacks the AARs that Maven copied to target/aar, puts their
# classes where both class paths see them (target/classes), and runs Debian's aapt over this
# module's and their resources: it writes R for com.dallalor.android.source and for each library,
# and target/resources.apk, which Robolectric reads (src/test/resources/com/android/tools).
set -euo pipefail
out=target
res=(-S src/main/res)
packages=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.dallalor.android.source \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"
