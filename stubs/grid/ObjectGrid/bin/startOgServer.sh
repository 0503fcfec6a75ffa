#!/bin/bash
# Stand-in for the grid install's server start script (see README, "Stand-ins"). Usage:
#   startOgServer.sh <server> [options...] [-jvmArgs [-classpath <classpath>] <JVM options>...]
# Starts the server program (classes built into this checkout's target/classes) in the
# background, its output in logs/<server>/trace.log beside this script, and exits 0 once the
# server reports it is open, or 1 with its output when it stops first.
bin=$(cd "$(dirname "$0")" && pwd)
cp="$bin/../../../../target/classes"
args=()
jvm=()
while [ $# -gt 0 ]; do
  if [ "$1" = -jvmArgs ]; then
    shift; [ "$1" = -classpath ] && { cp="$cp:$2"; shift 2; }
    jvm=("$@")
    break
  fi
  args+=("$1"); shift
done
log="$bin/logs/${args[0]}/trace.log"
mkdir -p "$(dirname "$log")" && : > "$log"
"${JAVA_HOME:-/usr}/bin/java" -cp "$cp" "${jvm[@]}" com.ibm.ws.objectgrid.InitializationService "${args[@]}" >> "$log" 2>&1 < /dev/null &
pid=$!
while kill -0 "$pid" 2> /dev/null; do
  if grep -q CWOBJ1001 "$log"; then
    echo "Server ${args[0]} started (pid $pid)"
    exit 0
  fi
  sleep 0.2
done
cat "$log"
exit 1
