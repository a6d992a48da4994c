#!/bin/sh
# Does for the Maven build what the Android Gradle plugin does: unpacks the AARs that Maven copied to
# target/aar, puts their classes (and the jars they carry) into target/classes, makes their resources
# readable by Debian's Android 10 aapt, and compiles them with src/main/res into the R classes of the
# app and of every library package, and into the resource apk that Robolectric loads (with the app's
# assets); then writes the view binding classes of the app's own layouts.
set -e
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes"
# The app's resources, then those of its own library modules, one folder per package under res-lib.
# Android 10's aapt knows no navigation graphs: they are compiled as xml resources from a copy of the
# app's res, and R.navigation names them too (below).
rm -rf "$T/res-app" && cp -r src/main/res "$T/res-app"
nav=""
if [ -d "$T/res-app/navigation" ]; then
  nav="$(ls "$T/res-app/navigation" | sed 's/\.xml$//')"
  mkdir -p "$T/res-app/xml" && mv "$T/res-app/navigation/"* "$T/res-app/xml/" && rmdir "$T/res-app/navigation"
fi
res="-S $T/res-app"
pkgs=""
modules="com.tordato.countryradios=src/main/res"
for lib in src/main/res-lib/*; do
  if [ -d "$lib" ]; then
    res="$res -S $lib"
    pkgs="$pkgs:$(basename "$lib")"
    modules="$modules $(basename "$lib")=$lib"
  fi
done
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"[ ]*/>#<attr name="\1"/>#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# Test-scope AARs (Robolectric's androidx.test) bring only classes, for the tests.
mkdir -p "$T/test-classes"
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] && unzip -p "$aar" classes.jar > "$T/aar-x/test.jar" && unzip -q -o "$T/aar-x/test.jar" -d "$T/test-classes" -x 'META-INF/MANIFEST.MF'
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" --extra-packages "${pkgs#:}"
python3 - "$T/generated-sources/r/com/tordato/countryradios/R.java" $nav <<'EOF'
import re, sys
path, names = sys.argv[1], sys.argv[2:]
text = open(path).read()
xml = text[text.index("public static final class xml {"):] if names else ""
ids = [re.search(r"public static final int %s=(0x[0-9a-f]+);" % n, xml).group(1) for n in names]
fields = "".join("        public static final int %s=%s;\n" % (n, i) for n, i in zip(names, ids))
if names:
    text = text[:text.rindex("}")] + "    public static final class navigation {\n" + fields + "    }\n}\n"
open(path, "w").write(text)
EOF
# shellcheck disable=SC2086
python3 tools/viewbinding.py "$T/generated-sources/r" $modules
