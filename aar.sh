#!/bin/sh
# Unpacks each AAR that Maven resolved (the arguments): its classes go into target/classes, its
# res/ is linked with the app's by aapt into target/vizitka.ap_, and the library R classes that
# aapt writes are compiled beside them. The app's own R is the committed R.java.
set -e
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes
res=""
pkgs=""
for a in "$@"; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
pkgs=${pkgs#:}
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J $t/gen -F $t/vizitka.ap_ --custom-package "${pkgs%%:*}" --extra-packages "${pkgs#*:}"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
