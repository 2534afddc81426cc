#!/usr/bin/env bash
# Run by Maven at generate-sources (after the AARs are copied to target/aar):
# unpacks each AAR's classes into target/classes, compiles the app's resources with Debian's aapt
# into target/wifi-scanner.ap_ (keeping the ids of the committed R classes), and compiles the
# libraries' R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/pinned" "$T/r-gen"
mkdir -p "$T/classes" "$T/aar-x" "$T/pinned/values" "$T/r-gen"

res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  dir="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ "$pkg" != androidx.fragment ] && [ -f "$dir/classes.jar" ] &&
     [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
    packages+=("$pkg")
  fi
done

# Pin the ids of the committed R classes: public.xml for every entry, ids.xml to declare the ids.
# androidx.fragment.R's attr and anim entries cannot be pinned (aapt places attr first); styleables are no resources.
awk '
  /public static final class/ { type = $5; next }
  /public static int/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "styleable" || (FILENAME ~ /androidx/ && (type == "attr" || type == "anim"))) next
    if (type == "style") gsub(/_/, ".", name)
    key = type "/" name
    if (key in seen) next
    seen[key] = 1
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id > "'"$T"'/public.body"
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name > "'"$T"'/ids.body"
  }' src/main/java/com/jalmerio/app/R.java src/main/java/androidx/fragment/R.java
{ echo '<resources>'; cat "$T/public.body"; echo '</resources>'; } > "$T/pinned/values/public.xml"
{ echo '<resources>'; cat "$T/ids.body"; echo '</resources>'; } > "$T/pinned/values/ids.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$T/pinned" "${res_args[@]}" \
  -F "$T/wifi-scanner.ap_" -J "$T/r-gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's R and androidx.fragment.R are committed.
rm -f "$T/r-gen/com/jalmerio/app/R.java" "$T/r-gen/androidx/fragment/R.java"
find "$T/r-gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
