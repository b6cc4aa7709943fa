/*
 * Reads the MongoDB host, port and database name and the two Kafka topic names from the command
 * line, fills in defaults for any left out, and passes them to ReadEventsFromDatabase.run, which
 * does the replay. Any exception from parsing or from the replay is printed as a stack trace, and
 * nothing is rethrown.
 */
package au.gov.wellaza.dst.ftms.tms.eventreplay;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class Main {

  private static final boolean [] done = { false };

  private static void start(String args[]) throws Exception {

    // Values are looked up later by long name; the single letters only give short command-line
    // aliases.
    Option databaseOpt = Option.builder("D").longOpt("DataBaseName")
      .desc("The name of the database to write tracks to.").hasArg().type(String.class).build();

    Option databaseHostOpt = Option.builder("H").longOpt("DataBaseHost")
      .desc("The database host.").hasArg().type(String.class).build();

    Option databasePortOpt = Option.builder("P").longOpt("DataBasePort")
      .desc("The database port.").hasArg().type(int.class).build();

    Option kafkaSysTracksTopicOpt = Option.builder("S").longOpt("KafkaSysTracksTopic")
      .desc("The Kafka topic to replay System Track events to.").hasArg().type(int.class).build();
    
    Option kafkaAlertsTopicOpt = Option.builder("T").longOpt("KafkaAlertsTopic")
      .desc("The Kafka topic to replay Alert events to.").hasArg().type(int.class).build();
    
    Options opts = new Options();
    opts.addOption(databaseHostOpt);
    opts.addOption(databasePortOpt);
    opts.addOption(databaseOpt);
    
    opts.addOption(kafkaSysTracksTopicOpt);
    opts.addOption(kafkaAlertsTopicOpt);
    
    DefaultParser parser = new DefaultParser();
    // An unrecognised option or a missing option argument makes parse throw, which reaches main
    // and is printed before any database or Kafka connection is opened.
    CommandLine cmd = parser.parse(opts, args);

    final String DBHost = cmd.getOptionValue("DataBaseHost", "localhost");
    // The port stays a string because run joins it to the host as a host:port address.
    final String DBPort = cmd.getOptionValue("DataBasePort", "27017");
    final String DBName = cmd.getOptionValue("DataBaseName", "tmsdb");
    final String KafkaSysTracksTopic = cmd.getOptionValue("KafkaSysTracksTopic", "tdn-systrk");
    final String KafkaAlertsTopic = cmd.getOptionValue("KafkaAlertsTopic", "tdn-alert");
    
    ReadEventsFromDatabase replay = new ReadEventsFromDatabase();
    try {
      // Throwable is caught, so errors as well as exceptions from the replay are printed here
      // rather than escaping start.
      replay.run(DBHost, DBPort, DBName, KafkaSysTracksTopic, KafkaAlertsTopic);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void main(String[] args) {
    try {
      start(args);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
