#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the aars, pins every resource to its value in
# the first commit's R.java through a generated public.xml, and builds the resource apk with Debian's aapt.
# The app's R stays src/main/java/com/torbelor/presentation/R.java; only the libraries' R classes come from aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
R=src/main/java/com/torbelor/presentation/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

# aars: classes into the class folders, res/ for aapt
mkdir -p $T/classes $T/test-classes
for name in drag-sort-listview library monitor; do
  rm -rf $T/aar/$name && mkdir -p $T/aar/$name
  unzip -q -o $T/aar/$name.aar -d $T/aar/$name
  dest=$T/classes; [ $name = monitor ] && dest=$T/test-classes
  unzip -q -o $T/aar/$name/classes.jar -d $dest -x 'META-INF/*'
done
RES=(src/main/res $T/aar/drag-sort-listview/res $T/aar/library/res)

# public.xml: every R.java resource that exists under the res folders, at its R.java value
P=$T/public-res/values
mkdir -p $P
{
  # resources defined in files: "type name"
  for d in "${RES[@]}"; do
    find "$d" -mindepth 2 -type f ! -path '*/values*/*' | awk -F/ '{t=$(NF-1); sub(/-.*/,"",t); n=$NF; sub(/\..*/,"",n); print t, n}'
  done
  # resources defined in values files: "type name"
  cat $(find "${RES[@]}" -path '*/values*/*.xml') | tr '\n' ' ' | grep -oE '<(string|bool|color|dimen|integer|style|attr|item type="id"|string-array|integer-array|array)[^>]* name="[^":]*"' \
    | sed -E 's/<item type="id".* name="([^"]*)"/id \1/; s/<(string-array|integer-array|array)[^>]* name="([^"]*)"/array \2/; s/<([a-z]+)[^>]* name="([^"]*)"/\1 \2/'
  echo "--"
  cat $R
} | awk '
  /^--$/ { r = 1; next }
  !r { key = $1 " " $2; if ($1 == "style") { k = $2; gsub(/\./, "_", k); style[k] = $2 } else have[key] = 1; next }
  /public static final class/ { type = $5; next }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $5; value = $7; sub(/;/, "", value)
    if (type == "id") { ids = ids sprintf("  <item type=\"id\" name=\"%s\"/>\n", name); have["id " name] = 1 }
    if (type == "style" && (name in style)) name = style[name]
    else if (!have[type " " name]) next
    out = out sprintf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, value)
  }
  END { printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n", ids, out }
' > $P/public.xml

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
S=(); for d in "${RES[@]}"; do S+=(-S "$d"); done
aapt package -f -M src/main/AndroidManifest.xml "${S[@]}" -S $T/public-res --auto-add-overlay \
  -I $FRAMEWORK -F $T/app.ap_ -m -J $T/generated-sources/r --extra-packages com.mobeta.android.dslv:com.daimajia.swipe
rm -rf $T/generated-sources/r/com/torbelor
