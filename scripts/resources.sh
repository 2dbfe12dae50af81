#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): unpacks the AARs that the
# dependency plugin copied, puts their classes where javac and surefire see them, and lets
# Debian's aapt compile the app's and the libraries' resources into R classes and an .ap_.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aars/unpacked
mkdir -p "$unpacked" "$target/r.new" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"

unpack() { # $1 = folder of AARs, $2 = where their classes go
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 refuses these forms; rewrite the unpacked copies.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec perl -pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
        find "$dir/res" -name '*.xml' -path '*values*' -exec perl -pi -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
      fi
    fi
    [ -f "$2/.aar-$name" ] && continue
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit code 11: the jar has no META-INF to leave out.
      [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    touch "$2/.aar-$name"
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# First -S wins: the app, then material, then the rest.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/material-* "$unpacked"/*; do
  [ -d "$dir/res" ] || continue
  case " ${res_args[*]} " in *" $dir/res "*) continue ;; esac
  case "$dir" in */monitor-*|*/espresso-idling-resource-*) continue ;; esac
  res_args+=(-S "$dir/res")
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" \
  -J "$target/r.new" --extra-packages "$extra" \
  -F "$target/resources.ap_.new"
mv -f "$target/resources.ap_.new" "$target/resources.ap_"
# Only changed R files are copied, so javac does not rebuild everything on each run.
(cd "$target/r.new" && find . -name '*.java') | while read -r f; do
  cmp -s "$target/r.new/$f" "$target/generated-sources/r/$f" || { mkdir -p "$(dirname "$target/generated-sources/r/$f")"; cp "$target/r.new/$f" "$target/generated-sources/r/$f"; }
done
