#!/usr/bin/env bash
# Starts the real Apache Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central) as a
# single-node KRaft broker on localhost:9092, with a fresh temporary data directory each time.
#   stubs/kafka.sh                runs the broker until stopped
#   stubs/kafka.sh <command...>   starts the broker, runs the command, stops the broker and exits
#                                 with the command's status
set -e
dir=$(mktemp -d)
mvn -q -B -f "$(dirname "$0")/../pom.xml" -Pstubs dependency:build-classpath -Dmdep.outputFile="$dir/cp"
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$dir/logs
offsets.topic.replication.factor=1
PROPS
kafka="java -Xmx512m -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp $(cat "$dir/cp")"
$kafka kafka.tools.StorageTool format -c "$dir/server.properties" \
  -t "$(head -c 16 /dev/urandom | base64 | tr '+/' '-_' | cut -c 1-22)" > /dev/null
[ $# -eq 0 ] && exec $kafka kafka.Kafka "$dir/server.properties"
$kafka kafka.Kafka "$dir/server.properties" &
pid=$!
until (echo > /dev/tcp/localhost/9092) 2> /dev/null; do
  kill -0 $pid || exit 1
  sleep 0.5
done
set +e
"$@"
status=$?
kill $pid
wait $pid
rm -rf "$dir"
exit $status
