#!/bin/sh
# Runs the tuner from this install tree and loops on its exit status: 3 (update the
# tuner) runs the update wizard with -update, 2 (the wizard's "start the tuner") runs
# the tuner again; any other status ends the loop and is the script's own.
# The java command is $JAVA, else $JAVA_HOME/bin/java, else java from the PATH.
LIB=`dirname $0`
INSTALLDIR=`cd "$LIB/../.." && pwd`
LIB=$INSTALLDIR/lib/tuner

if [ -z "$JAVA" ]; then
    if [ -n "$JAVA_HOME" ]; then JAVA=$JAVA_HOME/bin/java; else JAVA=java; fi
fi

while :; do
    "$JAVA" --add-exports java.base/sun.net.www=ALL-UNNAMED \
        --add-exports java.base/sun.net.www.http=ALL-UNNAMED \
        -Djava.security.manager=allow -Djava.library.path="$LIB" \
        -Dmarimba.dir="$INSTALLDIR" -Dmarimba.cmd="$INSTALLDIR/bin/tuner" \
        -Dtuner.program="$INSTALLDIR/bin/tuner" \
        -cp "$LIB/tuner.jar" marimba.apps.tuner.Main "$@"
    status=$?
    case $status in
    3) set -- -update ;;
    2) set -- ;;
    *) exit $status ;;
    esac
done
