# Unpacks target/aar/*.aar into target/classes and compiles an R class per AAR package from its R.txt.
set -e
cd target
rm -rf r; n=0
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -s "$d/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); o=r/$(echo "$p" | tr . /); mkdir -p "$o"; n=$((n+1))
  sort -s -k2,2 "$d/R.txt" | awk -v p="$p" -v b=$((0x7f000000 + n * 65536)) '
    BEGIN { print "package " p "; public final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static int[] " $3 " = " v ";"; next }
    { print "public static int " $3 " = " ($2 == "styleable" ? $4 : b + NR) ";" }
    END { print "}}" }' > "$o/R.java"
done
javac -nowarn -d classes $(find r -name R.java)
