#!/bin/bash
# Called by Maven (generate-sources) in target/: puts the classes of the AARs that
# maven-dependency-plugin copied to aars/ into classes/, and has Debian's aapt make R for the app
# and for the libraries whose resources their code looks up (ComponentActivity's view tags among them).
set -e
FRAMEWORK_RES=$1
mkdir -p classes generated-sources/r
rm -rf aar-jars aar-res && mkdir aar-res
for a in aars/*.aar; do
    n=$(basename "$a" .aar)
    mkdir -p "aar-jars/$n"
    unzip -qqo "$a" 'classes.jar' 'libs/*.jar' -d "aar-jars/$n" 2>/dev/null || true
    for j in $(find "aar-jars/$n" -name '*.jar'); do
        unzip -qqo "$j" -d classes
    done
    # appcompat's resources (and EasyPermissions' themes on them) serve only AppCompatActivity, which the app does not use.
    case "$n" in appcompat*|easypermissions*) continue ;; esac
    if unzip -qqo "$a" 'res/*' -d "aar-res/$n" 2>/dev/null; then
        unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 >> aar-res/packages
    fi
done
# This aapt predates <id name=".."/> and the lStar attribute.
find aar-res -path '*values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    $(for d in aar-res/*/res; do echo "-S $d"; done) --auto-add-overlay \
    --extra-packages "$(paste -sd: aar-res/packages)" -I "$FRAMEWORK_RES" -F resources.ap_
# The WeChat SDK's class files say Java 7 but carry no stack maps, which a JVM then refuses: marked
# as Java 6, they are verified the older way (dex, on a device, is not concerned).
for c in $(find classes/com/tencent/mm -name '*.class'); do
    printf '\062' | dd of="$c" bs=1 seek=7 conv=notrunc status=none
done
