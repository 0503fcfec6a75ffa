#!/bin/sh
# The program's one command, run from the application root (the folder holding config/zero.config):
#   ./app run        start, until TERM or INT
# Build first with: mvn -q package -DskipTests
home=$(cd "$(dirname "$0")" && pwd)
exec java --add-exports java.base/sun.nio.ch=ALL-UNNAMED \
  -Djava.nio.channels.spi.SelectorProvider=zero.management.spi.SelectorProviderImpl \
  -Djava.library.path="$home/target/native" \
  -Djava.util.logging.config.file="$home/config/logging.properties" \
  -cp "$home/target/classes:$home/target/lib/*${CLASSPATH:+:$CLASSPATH}" \
  zero.core.DaemonManager "$@"
