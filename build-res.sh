#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Unpacks the AARs that maven-dependency-plugin copied:
# their classes go to target/classes (target/test-classes for the test ones), their res/ is
# compiled by Debian's aapt with the app's own into target/resources.apk, and their R classes are
# written to target/gen. The app's R stays src/main/java/fr/zalvazo/rondes/R.java.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes test-classes
res=() pkgs=()
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  for a in aars/$scope/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # This aapt does not know the <id name="..."/> tag.
      grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F resources.apk
rm gen/fr/zalvazo/rondes/R.java
