#!/bin/sh
# Starts the game in MicroEmulator's phone window: compiles the classes (with the stubs) and puts
# them and the data files on the class path. Under Xvfb here: DISPLAY=:5 sh run.sh
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
	--propertiesjad NightmareCreatures.jad game.actor.NightmareCreatures
