#!/bin/sh
# Run by Maven (antrun) in target/: puts each AAR's classes into classes/, and has aapt make the
# R classes and resources.ap_ (read by Robolectric) from the manifest and the AARs' res/.
set -e
mkdir -p classes r
res=''
pkgs=com.example.hellyonline
for a in aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    [ -d "$d/res" ] || continue
    # Debian's aapt rejects <id name="…"/> and takes <item type="id" name="…"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Debian's framework-res (Android 10) knows no Android 14 service types: aapt reads a copy without
sed 's/ android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml $res -J r -F resources.ap_ \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs"
javac -nowarn -d classes $(find r -name R.java)
