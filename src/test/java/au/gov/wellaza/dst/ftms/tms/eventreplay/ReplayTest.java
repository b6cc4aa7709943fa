/*
 * Checks the replay program end to end: each test loads system tracks and alerts into its own
 * database on an in-process MongoDB server, runs Main with that database and its own pair of Kafka
 * topics, then reads both topics back from the broker on localhost:9092 and parses the protobuf
 * records. The replay test checks field mapping, event order across both collections and that the
 * timestamp gaps are waited out. The faulty-alert test checks that replay stops at an alert whose
 * severity is null. Both go through replay, read and then tracks or alerts, in that order.
 */
package au.gov.wellaza.dst.ftms.tms.eventreplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.Alert;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.AlertSeverity;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.AlertStatus;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.SystemTrack;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Main against mongo-java-server and the Kafka broker on localhost:9092 (stubs/kafka.sh), then
 * reads both topics back.
 */
class ReplayTest {

  /**
   * One server serves the whole class; tests stay apart by using different database names, not by
   * restarting it.
   */
  private static MongoServer mongo;
  /**
   * Kept as a string because it is only ever joined into a connection string or passed as a
   * command-line value.
   */
  private static String mongoPort;

  @BeforeAll
  static void startMongo() {
    // Each find answers a second late, as a large collection would, so loading takes two seconds.
    mongo = new MongoServer(new MemoryBackend() {
      @Override
      public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String database, String command,
                                                             de.bwaldvogel.mongo.bson.Document query) {
        try {
          // Only find is slowed, so the inserts in replay stay fast and only Main's two collection
          // reads add the two seconds.
          if (command.equals("find")) Thread.sleep(1000);
        } catch (InterruptedException e) {
          // handleCommand cannot throw the checked exception, so it is wrapped to fail the command
          // instead of being swallowed.
          throw new IllegalStateException(e);
        }
        return super.handleCommand(channel, database, command, query);
      }
    });
    // bind() with no address lets the server choose the port, which is read back so that client
    // and Main use the same one.
    mongoPort = String.valueOf(mongo.bind().getPort());
  }

  @AfterAll
  static void stopMongo() {
    mongo.shutdownNow();
  }

  /**
   * Position, motion, sensor and type are fixed, so a test varies only id, time, domain and
   * affiliation; mixed-case values check that mapping ignores case.
   */
  private static Document track(String trackId, long timestamp, String domain, String affiliation) {
    return new Document("track_id", trackId).append("timestamp", timestamp).append("latitude", -34.9)
      .append("longitude", 138.6).append("altitude", 250).append("speed", 12.5).append("course", 270.0)
      .append("sensorId", 7).append("domain", domain).append("affiliation", affiliation)
      .append("trackType", "fighter");
  }

  /**
   * The text is built from the id, so the expected protobuf can name it without a separate
   * argument.
   */
  private static Document alert(long id, long timestamp, String severity, String status) {
    return new Document("id", id).append("timestamp", timestamp).append("severity", severity)
      .append("status", status).append("text", "alert " + id).append("associatedObjectId", "101");
  }

  /** Loads the documents into a database of their own, runs Main on it and returns its output. */
  private static String replay(String name, List<Document> sysTracks, List<Document> alerts) {
    // The client is closed before Main runs, so only Main's own connection is open while it
    // replays.
    try (MongoClient client = new MongoClient("localhost:" + mongoPort)) {
      MongoDatabase db = client.getDatabase(name);
      db.getCollection("sysTracks").insertMany(sysTracks);
      db.getCollection("alerts").insertMany(alerts);
    }
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush keeps Main's output in the buffer as it prints; the finally block restores stdout
    // even if main throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Main.main(new String[] {"-H", "localhost", "-P", mongoPort, "-D", name,
                              "--KafkaSysTracksTopic", name + "-systrk", "--KafkaAlertsTopic", name + "-alert"});
    } finally {
      System.setOut(out);
    }
    // Records still queued in an open producer are lost when the program's JVM exits.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
                 .noneMatch(t -> t.getName().startsWith("kafka-producer-network-thread")), "producer left open");
    return printed.toString();
  }

  /** Every record of the topic's only partition, from the start to its current end. */
  private static List<ConsumerRecord<String, byte[]>> read(String topic) {
    // Topics are read as one partition, number 0, which holds every record that read returns.
    TopicPartition partition = new TopicPartition(topic, 0);
    try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(
           Map.of("bootstrap.servers", "localhost:9092"), new StringDeserializer(), new ByteArrayDeserializer())) {
      consumer.assign(List.of(partition));
      consumer.seekToBeginning(List.of(partition));
      // The end offset is taken once, so the loop stops at the records present now; an empty topic
      // gives 0 and the loop is skipped.
      long end = consumer.endOffsets(List.of(partition)).get(partition);
      List<ConsumerRecord<String, byte[]>> records = new ArrayList<>();
      while (consumer.position(partition) < end) {
        consumer.poll(Duration.ofMillis(200)).forEach(records::add);
      }
      return records;
    }
  }

  private static List<SystemTrack> tracks(List<ConsumerRecord<String, byte[]>> records) throws Exception {
    List<SystemTrack> tracks = new ArrayList<>();
    for (ConsumerRecord<String, byte[]> record : records) {
      SystemTrack track = SystemTrack.parseFrom(record.value());
      // Each record's key must be the track name, just as alerts below must be keyed by their id
      // as text.
      assertEquals(track.getName(), record.key());
      tracks.add(track);
    }
    return tracks;
  }

  private static List<Alert> alerts(List<ConsumerRecord<String, byte[]>> records) throws Exception {
    List<Alert> alerts = new ArrayList<>();
    for (ConsumerRecord<String, byte[]> record : records) {
      Alert alert = Alert.parseFrom(record.value());
      assertEquals(String.valueOf(alert.getId()), record.key());
      alerts.add(alert);
    }
    return alerts;
  }

  @Test
  void replaysEveryEventInTimestampOrderWithItsGaps() throws Exception {
    // The nanosecond suffix gives fresh topics, so records left on the broker by earlier runs are
    // not read back.
    String name = "replay" + System.nanoTime();
    long started = System.currentTimeMillis();
    replay(name, List.of(track("101", 1000, "Air", "friendly"), track("102", 1600, "land", "HOSTILE"),
                             track("103", 2000, "Subsurface", "neutral"), track("104", 2600, "space", "alien")),
           List.of(alert(1, 1400, "High", "new"), alert(2, 2000, "critical", "Acknowledged"),
                   alert(3, 2400, "medium", "closed"), alert(4, 3000, "bogus", "NEW")));
    // Two slowed finds take 2000 ms and the events span 1000 to 3000, another 2000, so at least
    // 4000 ms must pass.
    assertTrue(System.currentTimeMillis() - started >= 2000 + 2000, "load time counted as replay time");

    List<ConsumerRecord<String, byte[]>> trackRecords = read(name + "-systrk");
    List<ConsumerRecord<String, byte[]>> alertRecords = read(name + "-alert");
    List<SystemTrack> tracks = tracks(trackRecords);
    List<Alert> alerts = alerts(alertRecords);
    // The first track checks every field: the id string "101" becomes both name and numeric
    // trackId, eventType is UPDATE and state UNKNOWN.
    assertEquals(SystemTrack.newBuilder().setName("101").setTimestamp(1000).setEventType(SystemTrack.CUD.UPDATE)
                   .setLatitude(-34.9).setLongitude(138.6).setAltitude(250).setSpeed(12.5).setCourse(270)
                   .setState(SystemTrack.TrackState.UNKNOWN).setTrackId(101).setSensorId(7)
                   .setDomain(SystemTrack.TrackDomain.AIR).setAffiliation(SystemTrack.TrackAffiliation.FRIENDLY)
                   .setTrackType("fighter").build(),
                 tracks.get(0));
    assertEquals(Alert.newBuilder().setId(1).setTimestamp(1400).setSeverity(AlertSeverity.HIGH)
                   .setStatus(AlertStatus.NEW).setText("alert 1").setAssociatedObjectId("101").build(),
                 alerts.get(0));
    // Per the assertions, "space" with "alien" comes out as SEA and UNKNOWNTRACK.
    assertEquals(List.of("102 1600 LAND HOSTILE", "103 2000 SUBSURFACE NEUTRAL", "104 2600 SEA UNKNOWNTRACK"),
                 tracks.stream().skip(1).map(t -> t.getTrackId() + " " + t.getTimestamp() + " " + t.getDomain()
                                                  + " " + t.getAffiliation()).toList());
    // "closed" is expected as COMPLETE, the unknown severity "bogus" as LOW, and "NEW" as NEW.
    assertEquals(List.of("2 2000 CRITICAL ACKNOWLEDGED", "3 2400 MEDIUM COMPLETE", "4 3000 LOW NEW"),
                 alerts.stream().skip(1).map(a -> a.getId() + " " + a.getTimestamp() + " " + a.getSeverity()
                                                  + " " + a.getStatus()).toList());

    // Sent one by one from one thread, so the record times follow the merge order.
    List<long[]> sent = new ArrayList<>();
    // Each entry pairs an event's own timestamp with the time Kafka gave its record.
    for (int i = 0; i < 4; i++) {
      sent.add(new long[] {tracks.get(i).getTimestamp(), trackRecords.get(i).timestamp()});
      sent.add(new long[] {alerts.get(i).getTimestamp(), alertRecords.get(i).timestamp()});
    }
    // The tie at 2000 (track 103, alert 2) is broken by record time, so either order of those two
    // passes.
    sent.sort(Comparator.<long[]>comparingLong(s -> s[0]).thenComparingLong(s -> s[1]));
    for (int i = 1; i < sent.size(); i++) {
      // Once sorted by event time, the record times must never go down.
      assertTrue(sent.get(i - 1)[1] <= sent.get(i)[1], "event at " + sent.get(i)[0] + " sent out of order");
    }
  }

  @Test
  void alertWithoutSeverityEndsTheReplay() throws Exception {
    // The system track goes first on a tie, so it is sent before the faulty alert.
    String name = "faulty" + System.nanoTime();
    // Merge order is 201 at 1000, alert 21 at 1100, 202 at 1200, then alert 22 at 1200, whose
    // severity was set to null by the append below.
    String printed = replay(name, List.of(track("201", 1000, "air", "friendly"),
                                              track("202", 1200, "air", "friendly"),
                                              track("203", 1400, "air", "friendly")),
                            List.of(alert(21, 1100, "low", "new"), alert(22, 1200, "low", "new").append("severity", null)));

    // The NullPointerException and the word "continuing" must both appear in what Main printed.
    assertTrue(printed.contains("Exception: java.lang.NullPointerException"), printed);
    assertTrue(printed.contains("continuing"), printed);
    // Track 203 at 1400 is never sent, so only 201 and 202 reach the topic, and only alert 21.
    assertEquals(List.of(201L, 202L), tracks(read(name + "-systrk")).stream().map(SystemTrack::getTrackId).toList());
    assertEquals(List.of(21L), alerts(read(name + "-alert")).stream().map(Alert::getId).toList());
  }
}
