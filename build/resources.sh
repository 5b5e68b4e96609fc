#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs' classes into target/classes (test AARs into
# target/test-classes), links the app's, Capacitor's and the AARs' resources with Debian's aapt v1
# into target/resources.ap_ at the ids the committed R.java gives, writes the library R classes to
# target/generated-sources/r, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/r-app" "$t/generated-sources/r" "$t/app-res" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/r-app" "$t/generated-sources/r" "$t/app-res"

# 1. Each AAR: classes.jar and libs/*.jar into the class folders, res kept for linking.
res_args=() packages=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done

# 2. android:lStar (API 31) is missing from Debian's framework-res: a tiny "android" package holds it.
stub=$t/aar/lstar
mkdir -p "$stub/res/values"
cat > "$stub/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$stub/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/lstar.apk"

# 3. The app's res plus a public.xml made from the committed R.java, so aapt keeps its ids.
cp -r src/main/res/. "$t/app-res/"
mkdir -p "$t/app-res/values"
python3 - src/main/java/com/ralsalin/protocol/R.java "$t/app-res" <<'EOF'
import re, sys, glob, os
src, res = sys.argv[1], sys.argv[2]
styles = set()
for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
    styles.update(re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()))
lines, kind = [], None
for line in open(src, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
    if m and kind != 'R':
        name = m.group(1)
        if kind == 'style':
            name = next(s for s in styles if s.replace('.', '_') == name)
        lines.append(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
        if kind == 'id':
            lines.append(f'  <item type="id" name="{name}"/>')
open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8').write(
    '<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
EOF

# The app's assets, plus Capacitor's web bridge script.
cp -r src/main/assets "$t/assets"
cp "$cap/assets/native-bridge.js" "$t/assets/"

extra=$(IFS=:; echo "${packages[*]}:com.getcapacitor.android")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -I "$stub/lstar.apk" \
  -S "$t/app-res" -S "$cap/res" "${res_args[@]}" -A "$t/assets" \
  -J "$t/r-app" -F "$t/resources.ap_" --extra-packages "$extra" 2> >(grep -v "ResourceType W" >&2)

# 4. Library R classes are compiled; the app's own R is the committed one, checked against aapt's.
(cd "$t/r-app" && find . -name R.java ! -path './com/ralsalin/protocol/R.java' -exec cp --parents {} "$t/generated-sources/r/" \;)
python3 - src/main/java/com/ralsalin/protocol/R.java "$t/r-app/com/ralsalin/protocol/R.java" <<'EOF'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m: out[(kind, m.group(1))] = m.group(2).lower()
    return out
committed, linked = ids(sys.argv[1]), ids(sys.argv[2])
drift = [f'{k[0]}.{k[1]}: {v} vs {linked.get(k)}' for k, v in committed.items() if linked.get(k) != v]
if drift:
    sys.exit('R.java drifts from the linked resources:\n' + '\n'.join(drift))
EOF

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralsalin.protocol
EOF
