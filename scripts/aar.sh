#!/bin/sh
# Build step (run by Maven in `initialize`): compiles the app's own res/ with Debian's aapt into
# target/res.apk plus its R class, unpacks each AAR that Maven copied to target/aar, puts its
# classes.jar on target/classes, and writes each AAR's R class from its R.txt (a resource the app
# also defines keeps the app's id).
set -e
target=$1
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/res.apk"
awk '/public static final class/ { type = $5 } /public static final int [a-zA-Z_0-9]+=/ {
  split($5, kv, "[=;]"); print type, kv[1], kv[2] }' \
  "$gen/app/velvovia/launcher/R.java" > "$aar/app-ids.txt"
next=2130706433  # 0x7f000001; every library id gets its own non-zero value
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; done
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  out=$gen/$(echo "$pkg" | tr . /)
  mkdir -p "$out"
  sort -k2,2 -s "$dir/R.txt" | awk -v pkg="$pkg" -v nid="$next" -v ids="$aar/app-ids.txt" '
    BEGIN { while ((getline line < ids) > 0) { split(line, f, " "); app[f[1] " " f[2]] = f[3] }
            print "package " pkg ";\npublic final class R {" }
    {
      if ($2 != type) { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      if ($1 == "int[]") {
        n = 0; for (i = 4; i <= NF; i++) if ($i ~ /^0x/) n++
        s = ""; for (i = 0; i < n; i++) s = s (i ? ", " : "") (nid++)
        print "    public static final int[] " $3 " = { " s " };"
      } else if (type == "styleable") {
        print "    public static final int " $3 " = " $4 ";"
      } else if (($2 " " $3) in app) print "    public static final int " $3 " = " app[$2 " " $3] ";"
      else print "    public static final int " $3 " = " (nid++) ";"
    }
    END { if (type != "") print "  }"; print "}"; print nid > "/dev/stderr" }' > "$out/R.java" 2> "$aar/.next"
  next=$(cat "$aar/.next")
done
