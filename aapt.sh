# Unpack AARs (copied by maven-dependency-plugin), put their jars in target/classes, make R classes + res.ap_
cd target; S= P=
for a in dependency/*.aar; do
 d=${a%.aar}; unzip -qo $a -d $d
 [ -d $d/res ] && S="$S -S $d/res"
 [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
 for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
done
mkdir -p gen && aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res $S --auto-add-overlay \
 --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets -F res.ap_ && javac -d classes $(find gen -name '*.java')
