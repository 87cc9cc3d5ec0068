#!/usr/bin/env bash
# Builds the plug-in, installs it into Elasticsearch 7.17.29 (from Maven Central, unpacked under
# target/) and runs the host in the foreground on localhost:9200. PERFCHECK_CONFIG is passed on.
set -eu
cd "$(dirname "$0")"
ES_VERSION=7.17.29
ES_HOME="$PWD/target/elasticsearch-$ES_VERSION"
ES_USER=perfcheck

ls target/perfcheck-*.zip >/dev/null 2>&1 || mvn -B -q package -DskipTests
if [ ! -d "$ES_HOME" ]; then
  mvn -B -q dependency:copy -DoutputDirectory=target \
    -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip
  unzip -q -o "target/elasticsearch-$ES_VERSION.zip" -d target
fi
: "${ES_JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
export ES_JAVA_HOME

"$ES_HOME/bin/elasticsearch-plugin" remove perfcheck >/dev/null 2>&1 || true
"$ES_HOME/bin/elasticsearch-plugin" install --batch "file://$(ls "$PWD"/target/perfcheck-*.zip | head -n 1)"

run=(env ES_JAVA_HOME="$ES_JAVA_HOME" ES_JAVA_OPTS="${ES_JAVA_OPTS:--Xms512m -Xmx512m}"
     ${PERFCHECK_CONFIG:+PERFCHECK_CONFIG="$PERFCHECK_CONFIG"}
     "$ES_HOME/bin/elasticsearch" -E discovery.type=single-node -E network.host=localhost -E http.port=9200)
if [ "$(id -u)" -eq 0 ]; then
  # The host refuses to run as root: run it as a user of its own that owns the unpacked folder.
  id "$ES_USER" >/dev/null 2>&1 || useradd --system --no-create-home "$ES_USER"
  chown -R "$ES_USER" "$ES_HOME"
  exec runuser -u "$ES_USER" -- "${run[@]}"
fi
exec "${run[@]}"
