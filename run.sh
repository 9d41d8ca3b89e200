#!/bin/sh
# Starts the game in MicroEmulator's phone window: compiles the classes (with the stubs) and puts
# them and the data files on the class path, and starts the MIDlet class that game.jad's MIDlet-1
# names. Under Xvfb here: DISPLAY=:5 sh run.sh
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
	--propertiesjad game.jad "$(sed -n 's/^MIDlet-1:.*, *//p' game.jad | tr -d '\r')"
