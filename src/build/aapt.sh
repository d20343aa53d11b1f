#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, mends their resources for Debian's aapt (v1),
# and compiles them with the app's: target/app.ap_ for Robolectric, the libraries' R classes under
# target/generated-sources/r. The app's own R.java is hand-written, so aapt writes no R for it.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    # androidx.test comes with Robolectric: its classes belong to the tests only.
    case "$(basename "$f")" in monitor-*|espresso-*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] || continue
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'androidx.core' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --custom-package androidx.core --extra-packages "$extra" \
    -F "$t/app.ap_"
