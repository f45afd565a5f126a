#!/usr/bin/env bash
# Android build steps that Maven lacks, run by exec-maven-plugin in process-sources:
# 1. unpack each AAR's classes.jar and libs/*.jar (main: target/classes, test-only: target/test-classes);
# 2. package the manifest, src/main/res and the AARs' res/ with Debian's aapt into target/resources.ap_;
# 3. compile the library R classes that the AndroidX bytecode refers to;
# 4. check that the hand-written R.java holds the ids that aapt gave.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/aar-work
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"

unpack() { # aar, destination
    local name dir
    name=$(basename "$1" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$dir/res" ] || continue
    # Debian's aapt (API 29) needs three rewrites: the short form of ids, no folders for later
    # APIs that name android: symbols it lacks, and no android:lStar attribute.
    find "$dir/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec grep -lqr 'android:' {} \; -print0 \
        | xargs -0 -r rm -rf
    find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\/>/d'
    res_args+=(-S "$dir/res")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
# API 29 has no android:dataExtractionRules (API 31): aapt gets the manifest without it; Robolectric
# reads the whole manifest from src/main.
sed '/android:dataExtractionRules/d' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M "$work/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework_res" -F "$target/resources.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" --output-text-symbols "$target"
find "$target/generated-sources/r" -name R.java -print0 \
    | xargs -0 javac -nowarn -encoding UTF-8 -d "$target/classes"

# R.java names each app resource with the id that res/values/public.xml fixes.
rjava=$base/src/main/java/uz/softbm/uzbkeyboard/R.java
type=""
status=0
while read -r line; do
    if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then
        type=${BASH_REMATCH[1]}
    elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ (0x[0-9a-f]+) ]]; then
        if ! grep -qx "int $type ${BASH_REMATCH[1]} ${BASH_REMATCH[2]}" "$target/R.txt"; then
            echo "R.java: $type ${BASH_REMATCH[1]} ${BASH_REMATCH[2]} is not in aapt's R.txt" >&2
            status=1
        fi
    fi
done < "$rjava"
exit $status
