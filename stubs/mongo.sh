#!/usr/bin/env bash
# Starts stubs/MongoStandIn.java, the in-memory MongoDB stand-in, on the classpath that Maven gives.
#   [MONGO_PORT=27017] stubs/mongo.sh <database> <collection>=<file> ...
cp=$(mktemp)
mvn -q -B -f "$(dirname "$0")/../pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp"
exec java -cp "$(cat "$cp")" "$(dirname "$0")/MongoStandIn.java" "$@"
