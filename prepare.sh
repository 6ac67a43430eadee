#!/usr/bin/env bash
# Run by mvn: fetches the AndroidX libraries into target/classes and builds the resources with aapt.
set -e
t=target; mkdir -p $t/aar $t/r
for a in androidx.{compose.{ui:ui{,-geometry,-graphics,-text,-unit,-util},runtime:runtime{,-saveable},foundation:foundation{,-layout},\
animation:animation{,-core},material:material-{ripple,icons-core}}-android:1.7.6,compose.material3:material3-android:1.3.1,\
activity:activity{,-ktx,-compose}:1.9.3,lifecycle:lifecycle-{runtime{,-ktx,-compose}-android,viewmodel-android,viewmodel-ktx,\
viewmodel-savedstate,livedata-core,process}:2.8.7,core:core{,-ktx}:1.13.1,savedstate:savedstate{,-ktx}:1.2.1,arch.core:core-runtime:2.2.0,\
annotation:annotation-experimental:1.4.1,{autofill:autofill,interpolator:interpolator,tracing:tracing,customview:customview-poolingcontainer}:1.0.0,\
emoji2:emoji2:1.3.0,graphics:graphics-path:1.0.1,profileinstaller:profileinstaller:1.3.1,startup:startup-runtime:1.1.1,\
versionedparcelable:versionedparcelable:1.1.1,test:monitor:1.8.0}:aar androidx.{annotation:annotation-jvm:1.8.1,arch.core:core-common:2.2.0,\
collection:collection-{jvm:1.4.4,ktx:1.2.0},concurrent:concurrent-futures:1.1.0,lifecycle:lifecycle-common-{jvm,java8}:2.8.7}:jar \
  com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android}:1.7.3:jar; do
  IFS=: read g n v p <<< "$a"
  f=~/.m2/repository/${g//.//}/$n/$v/$n-$v.$p
  [ -f $f ] || mvn -q dependency:get -Dartifact=$a -Dtransitive=false < /dev/null
  d=$t/aar/$n
  if [ $p = jar ]; then unzip -qo $f -d $t/classes; continue; fi
  unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then r+=" -S $d/res"; x+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-); fi
done
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $t/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $r -J $t/r -F $t/app.ap_ --extra-packages ${x#:}
rm $t/r/id/web/xzm/gardadipa/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
