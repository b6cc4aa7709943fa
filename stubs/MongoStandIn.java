// Stand-in for a MongoDB server, for trying EventReplay where none can be had: serves the MongoDB
// wire protocol from memory with de.bwaldvogel's mongo-java-server, loaded with the user's documents.
// Each non-blank line of a file becomes one document (extended JSON, org.bson.Document.parse).
//   java -cp <classpath> stubs/MongoStandIn.java <database> <collection>=<file> ...
// It listens on the port in MONGO_PORT, 27017 by default; stubs/mongo.sh builds the classpath and
// starts it.
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bson.Document;

public class MongoStandIn {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(System.getenv().getOrDefault("MONGO_PORT", "27017"));
    new MongoServer(new MemoryBackend()).bind("localhost", port);
    try (MongoClient client = new MongoClient("localhost:" + port)) {
      MongoDatabase db = client.getDatabase(args[0]);
      for (int i = 1; i < args.length; i++) {
        String[] collectionAndFile = args[i].split("=", 2);
        for (String line : Files.readAllLines(Path.of(collectionAndFile[1]))) {
          if (!line.isBlank()) db.getCollection(collectionAndFile[0]).insertOne(Document.parse(line));
        }
      }
    }
    System.out.println("MongoDB stand-in ready on localhost:" + port + ", database " + args[0]);
  }
}
