#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR that maven-dependency-plugin listed into its
# own folder, puts its classes on the compile or test class path, then compiles the app's resources
# with the compile AARs' through Debian's aapt into R.java and target/resources.ap_.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
n=0; res=(); pkgs=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  aars=$(cat "$t/aars-$scope.txt")
  for aar in ${aars//:/ }; do
    n=$((n + 1)); d=$t/aar/$n; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    if [ $scope = compile ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
