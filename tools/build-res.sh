#!/usr/bin/env bash
# Android resource + library step of the Maven build (bound to generate-sources by exec-maven-plugin).
#   usage: build-res.sh <basedir> <build dir> [framework-res.apk]
# Input : target/aars/<scope>/<groupId>.<artifactId>-<version>.aar  (maven-dependency-plugin copy-dependencies)
# Output: target/classes/...               classes of every compile/runtime AAR (classes.jar + libs/*.jar)
#         target/test-classes/...          classes of test-scope AARs (robolectric's androidx.test monitor, ...)
#         target/aapt/resources.ap_        compiled resources + binary manifest (aapt v1)
#         target/generated-sources/aapt/   R.java of every library package (NOT the app's: src/main/java R.java is kept)
#         target/test-classes/com/android/tools/test_config.properties  (Robolectric binary resources)
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=at.tom.buggy
SHARED_PKG=at.tom.buggy.libres      # package of the one compiled copy of the merged library R
MIN_SDK=26; TARGET_SDK=34
MANIFEST=$BASE/src/main/AndroidManifest.xml
HAND_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
WORK=$OUT/aapt
GEN=$OUT/generated-sources/aapt

command -v aapt >/dev/null || { echo "build-res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "build-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/lib" "$WORK/r" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# ---------------------------------------------------------------------------------------------
# 1. AARs in the order of the generated block of pom.xml (dependents first = aapt -S precedence),
#    then any other AAR Maven copied (test deps such as robolectric's androidx.test:monitor).
order=$(sed -n '/BEGIN android-deps/,/END android-deps/p' "$BASE/pom.xml" | grep '<type>aar</type>' |
        sed -E 's#.*<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>.*#\1.\2-\3#')
others=$(cd "$OUT/aars" && ls test/*.aar 2>/dev/null | sed -E 's#^test/##; s#\.aar$##' | sort -u)
res_args=(); pkgs=()
for name in $order $others; do
  [ -d "$WORK/lib/$name" ] && continue
  aar=$(ls "$OUT"/aars/*/"$name.aar" 2>/dev/null | head -1 || true)
  [ -n "$aar" ] || { echo "build-res.sh: $name.aar not copied to $OUT/aars" >&2; exit 1; }
  scope=$(basename "$(dirname "$aar")")
  d=$WORK/lib/$name; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

rm -f "$OUT"/classes/module-info.class "$OUT"/test-classes/module-info.class

# ---------------------------------------------------------------------------------------------
# 2. aapt v1 (API 29 framework) compatibility fixes for library res
aapt dump resources "$FRAMEWORK" |
  sed -nE 's#^ +spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+):.*#\1#p' > "$WORK/framework-attrs.txt"
lib_res=(); for ((i = 1; i < ${#res_args[@]}; i += 2)); do lib_res+=("${res_args[$i]}"); done
perl "$BASE/tools/fix-lib-res.pl" "$WORK/framework-attrs.txt" "${lib_res[@]}"

# ---------------------------------------------------------------------------------------------
# 3. App res copy + public.xml pinning every id of the hand-written R.java
parse_r() {  # prints "type name value" for every int field of an R.java (styleable skipped)
  awk '
    /^[ \t]*(public[ \t]+|static[ \t]+|final[ \t]+)*class[ \t]+[A-Za-z_]/ {
      s=$0; sub(/.*class[ \t]+/, "", s); sub(/[^A-Za-z0-9_].*/, "", s); t=s; next }
    /^[ \t]*(public[ \t]+|static[ \t]+|final[ \t]+)*int[ \t]+[A-Za-z_][A-Za-z0-9_]*[ \t]*=/ {
      s=$0; sub(/^([^=]*[ \t])?int[ \t]+/, "", s); n=s; sub(/[ \t]*=.*/, "", n)
      v=s; sub(/^[^=]*=[ \t]*/, "", v); sub(/[ \t]*;.*/, "", v)
      if (t != "styleable") print t, n, v }' "$1" |
  while read -r t n v; do printf '%s %s 0x%08x\n' "$t" "$n" "$((v))"; done
}
APPRES=$WORK/app-res
cp -r "$BASE/src/main/res" "$APPRES"
# pin only what the res holds: every id (declared below), values by name, files by file name
defined() {
  grep -rhoE '<(string|color|dimen|integer|bool|array|string-array|integer-array|plurals|style|attr)[^>]*name="[^"]*"' "$APPRES"/values*/ 2>/dev/null |
    sed -E 's/^<(string-array|integer-array)/<array/; s/^<([a-z]+)[^>]*name="([^"]*)".*/\1 \2/; s/\./_/g'
  for d in "$APPRES"/*/; do t=$(basename "$d"); t=${t%%-*}
    for f in "$d"*; do [ -f "$f" ] && n=$(basename "$f") && echo "$t ${n%%.*}"; done
  done
}
parse_r "$HAND_R" | awk 'NR == FNR { have[$1 " " $2] = 1; next } $1 == "id" || ($1 " " $2) in have' <(defined) - > "$WORK/hand-r.txt"
if [ ! -f "$APPRES/values/public.xml" ]; then
  declare -A dotted=()   # java field name -> resource name, for names with dots (Theme.Buggy -> Theme_Buggy)
  while read -r nm; do dotted[${nm//./_}]=$nm; done < <(
    grep -rhoE '<(style|string|color|dimen|integer|bool|array|string-array|integer-array|plurals|attr|declare-styleable|drawable|item type="[a-z]+")[^>]*name="[^"]*\.[^"]*"' "$APPRES"/values*/ 2>/dev/null |
    sed -E 's/.*name="([^"]*)".*/\1/')
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<!-- generated by tools/build-res.sh from src/main/java/at/tom/buggy/R.java -->'
    echo '<resources>'
    # aapt v1 only accepts <public> for resources defined in values, so ids (normally @+id/ in layouts) are declared too
    awk '$1 == "id" {print "    <item type=\"id\" name=\"" $2 "\" />"}' "$WORK/hand-r.txt"
    while read -r t n v; do
      echo "    <public type=\"$t\" name=\"${dotted[$n]:-$n}\" id=\"$v\" />"
    done < "$WORK/hand-r.txt"
    echo '</resources>'
  } > "$APPRES/values/public.xml"
fi

# ---------------------------------------------------------------------------------------------
# 4. aapt package. Its R.java (all merged resources, final ids) goes to package $SHARED_PKG, not to
#    the app's package: the hand-written at/tom/buggy/R.java stays the app's R class.
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$APPRES" "${res_args[@]}" "${assets[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -m -J "$WORK/r" --custom-package "$SHARED_PKG" \
  -F "$WORK/resources.ap_"
FULL_R=$WORK/r/${SHARED_PKG//.//}/R.java

# Library R classes: one compiled copy of the merged R (nested classes made non-final) and, per library
# package, an R whose nested classes just extend it: the JVM resolves getstatic androidx/core/R$attr.x
# through the superclass, so 27 packages cost one R instead of 27 copies of 2 MB of source.
mkdir -p "$GEN/${SHARED_PKG//.//}"
sed -E 's/^([[:space:]]*public static) final class /\1 class /' "$FULL_R" > "$GEN/${SHARED_PKG//.//}/R.java"
types=$(sed -nE 's/^[[:space:]]*public static final class ([A-Za-z_]+) .*/\1/p' "$FULL_R")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx -e "$APP_PKG" -e "$SHARED_PKG"); do
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "/** Generated by tools/build-res.sh: the merged resource ids of ${SHARED_PKG}.R. */"
    echo "public final class R {"
    echo "    private R() {}"
    for t in $types; do echo "    public static final class $t extends ${SHARED_PKG}.R.$t { private $t() {} }"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

# ---------------------------------------------------------------------------------------------
# 5. every hand-written id must be the one aapt assigned
parse_r "$FULL_R" | grep -F -f <(awk '{print $1" "$2" "}' "$WORK/hand-r.txt") > "$WORK/aapt-r.txt" || true
if ! diff <(sort "$WORK/hand-r.txt") <(sort "$WORK/aapt-r.txt") > "$WORK/r-diff.txt"; then
  echo "build-res.sh: aapt ids differ from $HAND_R (< hand-written, > aapt):" >&2; cat "$WORK/r-diff.txt" >&2; exit 1
fi

# ---------------------------------------------------------------------------------------------
# 6. Robolectric build-system config (read by org.robolectric.internal.DefaultManifestFactory)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
rm -rf "$OUT/aars"   # copy-dependencies refills it on every build: no stale AARs after a version bump
echo "build-res.sh: $(echo "${res_args[@]}" | grep -o -- -S | wc -l) library res dirs, $(ls "$GEN" -R | grep -c '^R.java$') R classes, $(wc -l < "$WORK/hand-r.txt") pinned ids OK"
