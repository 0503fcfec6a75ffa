#!/bin/bash
# Stand-in for the grid install's server stop script (see README, "Stand-ins"). Usage:
#   stopOgServer.sh <server> -bootstrap host:clientPort | -catalogServiceEndPoints host:port
# Its exit code is the stop program's: 0 once the server has shut down.
bin=$(cd "$(dirname "$0")" && pwd)
exec "${JAVA_HOME:-/usr}/bin/java" -cp "$bin/../../../../target/classes" com.ibm.ws.objectgrid.StopServerClient "$@"
