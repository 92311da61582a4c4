#!/usr/bin/env bash
# Android glue for a plain Maven build (no Android SDK, no Gradle). Run from anywhere.
#
#   bash android.sh setup     before mvn, on a new machine and after a dependency change:
#                             installs aapt + framework-res (apt), then gives every AAR in the
#                             dependency tree a jar twin in the local Maven repo (its classes.jar),
#                             which .mvn/aar-handler makes Maven put on the class path.
#   bash android.sh check     lists dependencies Maven resolved lower than one asks for (Gradle would
#                             take the highest): pin those in <dependencyManagement>. setup runs it too.
#   bash android.sh res CP    run by Maven (generate-sources) with the test class path:
#                             aapt over src/main/res + the res/ of every AAR on CP ->
#                             R.java for the app and each library package, target/android/resources.ap_
#                             and com/android/tools/test_config.properties for Robolectric.
#   bash android.sh kapt-overrides   run by Maven after kapt: src/main/kapt-overrides/**.java replace
#                             kapt's outputs of the same name (a hand-kept Room LyricOffsetDao_Impl.java).
# Extra mvn options for setup (e.g. -Dmaven.repo.local=...) can be given in MVN_FLAGS.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
T=target/android
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

setup() {
  local need=()
  command -v aapt >/dev/null || need+=(aapt)
  [ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res)
  command -v unzip >/dev/null || need+=(unzip)
  command -v zip >/dev/null || need+=(zip)
  if [ ${#need[@]} -gt 0 ]; then
    local sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
    $sudo apt-get update -qq && $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
  fi
  mkdir -p $T
  local repo
  repo=$(mvn -B -q $MVN_FLAGS -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
  # 1. the whole graph, collected only (POMs, no jars), with the aar type already mapped to jar
  mvn -B -q $MVN_FLAGS org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree \
      -DoutputFile="$BASE/$T/tree.txt" -DoutputType=text
  # 2. which nodes are AARs without a jar twin yet
  local fetch=() g a v dir
  while read -r g a v; do
    dir="$repo/${g//.//}/$a/$v"
    [ -f "$dir/$a-$v.jar" ] && continue
    grep -q '<packaging>aar</packaging>' "$dir/$a-$v.pom" 2>/dev/null && fetch+=("$g:$a:$v")
  done < <(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[A-Za-z0-9_.-]+:[a-z]+' $T/tree.txt \
           | awk -F: '{print $1, $2, $4}' | sort -u)
  echo "android.sh: ${#fetch[@]} AAR(s) to turn into jars"
  [ ${#fetch[@]} -eq 0 ] && return 0
  # 3. download the .aar files in one Maven run, from a scratch project that has no .mvn/aar-handler
  local tmp; tmp=$(mktemp -d)
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>tmp</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    for c in "${fetch[@]}"; do IFS=: read -r g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$tmp/pom.xml"
  (cd "$tmp" && mvn -B -q $MVN_FLAGS -Dmaven.repo.local="$repo" \
      org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve)
  rm -rf "$tmp"
  # 4. classes.jar (+ libs/*.jar merged in) -> <a>-<v>.jar, recorded as locally installed
  for c in "${fetch[@]}"; do IFS=: read -r g a v <<<"$c"
    dir="$repo/${g//.//}/$a/$v"
    tmp=$(mktemp -d)
    unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] || (cd "$tmp" && echo > .empty && zip -q classes.jar .empty)
    for l in "$tmp"/libs/*.jar; do [ -f "$l" ] || continue
      mkdir -p "$tmp/x" && (cd "$tmp/x" && unzip -q -o "$l" -x "META-INF/MANIFEST.MF" 2>/dev/null; zip -q -r "$tmp/classes.jar" .)
      rm -rf "$tmp/x"
    done
    mv "$tmp/classes.jar" "$dir/$a-$v.jar"
    rm -rf "$tmp"
    grep -qs "^$a-$v.jar>=" "$dir/_remote.repositories" || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  done
}

res() {
  local cp=$1 out=$T/r r=$T/aar
  rm -rf $out $T/R-all $T/assets && mkdir -p $out $T/R-all $r $T/assets target/test-classes/com/android/tools
  [ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
  local sargs=() pkgs=() jar aar name pkg
  [ -d src/main/res ] && sargs+=(-S src/main/res)
  IFS=: read -ra entries <<<"$cp"
  for jar in "${entries[@]}"; do
    aar=${jar%.jar}.aar
    [[ $jar == *.jar && -f $aar ]] || continue
    name=$(basename "${jar%.jar}")
    if [ ! -f "$r/$name/.done" ] || [ "$aar" -nt "$r/$name/.done" ]; then
      rm -rf "${r:?}/$name" && unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' 'assets/*' 'R.txt' -d "$r/$name" 2>/dev/null || true
      # aapt2 syntax that Debian's aapt (v1) does not read: <id name="x"/> -> <item type="id" name="x"/>
      [ -d "$r/$name/res" ] && find "$r/$name/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      touch "$r/$name/.done"
    fi
    [ -d "$r/$name/res" ] && sargs+=(-S "$r/$name/res")
    [ -d "$r/$name/assets" ] && cp -r "$r/$name/assets/." $T/assets/
    # an R class only for libraries that declare resources (R.txt not empty)
    if [ -s "$r/$name/R.txt" ]; then
      pkg=$(grep -oE 'package="[^"]+"' "$r/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
  local extra; extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  # framework-res.apk is API 29: an AAR styleable naming a newer framework attr (android:lStar, API 31)
  # gets a local stand-in attr android_X instead, which keeps the R field name <Styleable>_android_X
  local try missing m
  for try in 1 2 3 4 5; do
    if aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml "${sargs[@]}" -I "$FRAMEWORK_RES" \
        --extra-packages "$extra" -J $T/R-all -F $T/resources.ap_ 2> $T/aapt.err; then break; fi
    missing=$(grep -oE 'unable to find attribute android:[A-Za-z_]+' $T/aapt.err | sed 's/.*android://' | sort -u)
    if [ -z "$missing" ] || [ $try = 5 ]; then cat $T/aapt.err >&2; return 1; fi
    for m in $missing; do
      echo "android.sh: styleable attr android:$m is newer than framework-res.apk, declared as local android_$m"
      grep -rlE "<attr name=\"android:$m\"" $r/*/res --include='*.xml' | xargs -r sed -i -E \
        "s#<attr name=\"android:$m\"[[:space:]]*/>#<attr name=\"android_$m\" format=\"float|integer|boolean|color|dimension|reference|string|enum|flags|fraction\"/>#g"
    done
  done
  # A hand-written R in src/main/java (ids pinned by res/values/public.xml) wins over aapt's copy,
  # but every id it names must be the one aapt gave that resource.
  (cd $T/R-all && find . -name R.java -printf '%P\n') | while read -r f; do
    if [ -f "src/main/java/$f" ]; then
      local bad; bad=$(awk 'FNR==NR{id[$1" "$2]=$3;next} !(($1" "$2) in id) || id[$1" "$2]!=$3 {print}' \
                      <(r_ids "$T/R-all/$f") <(r_ids "src/main/java/$f"))
      if [ -n "$bad" ]; then
        echo "android.sh: src/main/java/$f names ids aapt did not give (fix res/values/public.xml):" >&2
        echo "$bad" >&2; return 1
      fi
    else
      mkdir -p "$out/$(dirname "$f")"; cp "$T/R-all/$f" "$out/$f"
    fi
  done
  local manifest_pkg; manifest_pkg=$(grep -oE 'package="[^"]+"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/$T/assets
android_resource_apk=$BASE/$T/resources.ap_
android_custom_package=$manifest_pkg
EOF
}

# Maven keeps the nearest version, Gradle the highest: list every dependency that Maven resolved
# below a version something in the tree asks for (pin those in <dependencyManagement>).
check() {
  mkdir -p $T
  mvn -B -q $MVN_FLAGS org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose \
      -DoutputFile="$BASE/$T/tree-verbose.txt" -DoutputType=text
  local ga want got hi n=0
  while read -r ga want got; do
    case $ga in org.jetbrains:annotations|com.google.errorprone:*|org.jetbrains.kotlin:kotlin-stdlib-common) continue ;; esac
    want=${want%-jre}; want=${want%-android}   # guava flavours are not versions
    hi=$(printf '%s\n%s\n' "$want" "${got%-android}" | sed 's/-jre$//' | sort -V | tail -1)
    [ "$hi" = "${got%-android}" ] || [ "$hi" = "${got%-jre}" ] || { echo "android.sh: $ga resolved at $got, but $want is asked for"; n=$((n+1)); }
  done < <(grep -oE '\([A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[a-z]+:[A-Za-z0-9_.-]+:[a-z]+ - omitted for conflict with [A-Za-z0-9_.-]+\)' \
             $T/tree-verbose.txt | sed -E 's/^\(([^:]+):([^:]+):[a-z]+:([^:]+):[a-z]+ - omitted for conflict with ([^)]+)\)$/\1:\2 \3 \4/' | sort -u)
  echo "android.sh: $n downgraded dependenc$([ $n = 1 ] && echo y || echo ies)"
  [ $n = 0 ]
}

# "type name id" for each int field of an R.java (hand-written or aapt's)
r_ids() {
  awk '/static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART+6, RLENGTH-6) }
       /static (final )?int [A-Za-z0-9_]+ *= *0x/ { match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART+4, RLENGTH-4)
         match($0, /0x[0-9a-fA-F]+/); print t, n, tolower(substr($0, RSTART, RLENGTH)) }' "$1"
}

# Hand-kept annotation-processor outputs live in src/main/kapt-overrides (same package path), outside
# the source roots: in src/main/java, javac inside kapt stops on "duplicate class" once Room regenerates
# them. After kapt, each one replaces kapt's version of the file.
kapt_overrides() {
  local gen=target/generated-sources/kapt/compile src=src/main/kapt-overrides f
  [ -d $src ] || return 0
  (cd $src && find . -name '*.java' -printf '%P\n') | while read -r f; do
    [ -f "$gen/$f" ] || echo "android.sh: warning: kapt did not generate $f; using src/main/kapt-overrides/$f anyway"
    mkdir -p "$gen/$(dirname "$f")" && cp "$src/$f" "$gen/$f"
  done
}

MVN_FLAGS=${MVN_FLAGS:-}
case "${1:-}" in
  setup) setup; check || echo "android.sh: warning: pin the versions above in pom.xml" ;;
  check) check ;;
  res) res "${2:?class path}" ;;
  kapt-overrides) kapt_overrides ;;
  *) echo "usage: $0 setup | check | res CLASSPATH | kapt-overrides" >&2; exit 2 ;;
esac
