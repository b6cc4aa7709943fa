/*
 * Replays stored events from MongoDB onto Kafka at their original pace. run loads every document
 * of the sysTracks and alerts collections into memory and merges the two lists into one sequence
 * of SuperDocument entries by comparing timestamps. It then walks that sequence, waiting until
 * each event's offset from the first event has passed in wall-clock time. Each entry is rebuilt as
 * an Alert or SystemTrack message, with the converter methods mapping stored strings onto enum
 * values, and is sent as bytes on its own topic through a separate producer.
 */
package au.gov.wellaza.dst.ftms.tms.eventreplay;

import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.Alert;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.AlertSeverity;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.AlertStatus;
import au.gov.wellaza.dst.ftms.tdn.TdnDataSerde.SystemTrack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.bson.Document;

public class ReadEventsFromDatabase {

  /**
   * Matches ignore case, and any unmatched text, including "low", falls through to the LOW
   * default; a null string throws from toUpperCase.
   */
  private AlertSeverity convertSeverityString(String s) {
    
    AlertSeverity returnValue = AlertSeverity.LOW;
    switch(s.toUpperCase()) {
      case "CRITICAL": returnValue = AlertSeverity.CRITICAL;
        break;
      case "MEDIUM": returnValue = AlertSeverity.MEDIUM;
        break;
      case "HIGH": returnValue = AlertSeverity.HIGH;
        break;
    }
    return returnValue;
  }
  
  /**
   * Only NEW and ACKNOWLEDGED are matched; every other value, e.g. "closed", becomes COMPLETE.
   */
  private AlertStatus convertStatusString(String s) {
    
    AlertStatus returnValue = AlertStatus.COMPLETE;
    switch(s.toUpperCase()) {
      case "NEW": returnValue = AlertStatus.NEW;
        break;
      case "ACKNOWLEDGED": returnValue = AlertStatus.ACKNOWLEDGED;
        break;
    }
    return returnValue;
  }
  
  /**
   * Unmatched domain strings default to SEA, so "space" and "sea" give the same result.
   */
  private SystemTrack.TrackDomain convertTrackDomainString(String s) {
    
    SystemTrack.TrackDomain returnValue = SystemTrack.TrackDomain.SEA;
    switch(s.toUpperCase()) {
      case "LAND": returnValue = SystemTrack.TrackDomain.LAND;
        break;
      case "SEA": returnValue = SystemTrack.TrackDomain.SEA;
        break;
      case "SUBSURFACE": returnValue = SystemTrack.TrackDomain.SUBSURFACE;
        break;
      case "AIR": returnValue = SystemTrack.TrackDomain.AIR;
        break;
    }
    return returnValue;
  }
  
  /**
   * Unmatched affiliations default to UNKNOWNTRACK, the same value the explicit UNKNOWNTRACK case
   * returns.
   */
  private SystemTrack.TrackAffiliation convertTrackAffiliationString(String s) {
    
    SystemTrack.TrackAffiliation returnValue = SystemTrack.TrackAffiliation.UNKNOWNTRACK;
    switch(s.toUpperCase()) {
      case "FRIENDLY": returnValue = SystemTrack.TrackAffiliation.FRIENDLY;
        break;
      case "HOSTILE": returnValue = SystemTrack.TrackAffiliation.HOSTILE;
        break;
      case "NEUTRAL": returnValue = SystemTrack.TrackAffiliation.NEUTRAL;
        break;
      case "UNKNOWNTRACK": returnValue = SystemTrack.TrackAffiliation.UNKNOWNTRACK;
        break;
    }
    return returnValue;
  }
  
  /**
   * Runs the whole replay on the calling thread and returns once every loaded event has been sent
   * or an exception has ended it; exceptions in the body are printed rather than rethrown.
   */
  public void run(String dataBaseHost, String dataBasePort, String dataBaseName,
                  String kafkaSysTracksTopic, String kafkaAlertsTopic)
    throws Exception {

    System.out.println("EventReplay");
    System.out.printf("   reading from MongoDB %s (%s, %s)\n", dataBaseName, dataBaseHost, dataBasePort);
    System.out.printf("   writing to Kafka Topics %s and %s.\n", kafkaSysTracksTopic, kafkaAlertsTopic);
    System.out.println();
    try {
      Gson gson = new Gson();
      java.lang.reflect.Type STtype = new TypeToken<SystemTrack>() {}.getType();

      Properties tdnSysTrackProps = new Properties();

      // Both producers connect to a broker on localhost:9092 whatever the database host is;
      // acks=all waits for all in-sync replicas, and retries=0 means a failed send is not
      // repeated.
      tdnSysTrackProps.put("bootstrap.servers", "localhost:9092");
      tdnSysTrackProps.put("acks", "all");
      tdnSysTrackProps.put("retries", "0");
      tdnSysTrackProps.put("key.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");
      // Values are byte arrays because each message is serialized with toByteArray before it is
      // sent.
      tdnSysTrackProps.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      
      KafkaProducer<String,byte[]> tdnSysTrackProducer = new KafkaProducer<String,byte[]>(tdnSysTrackProps);

      Properties tdnAlertProps = new Properties();

      tdnAlertProps.put("bootstrap.servers", "localhost:9092");
      tdnAlertProps.put("acks", "all");
      tdnAlertProps.put("retries", "0");
      tdnAlertProps.put("key.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");
      tdnAlertProps.put("value.serializer",
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      
      KafkaProducer<String,byte[]> tdnAlertProducer = new KafkaProducer<String,byte[]>(tdnAlertProps);
        
      List<Document> systemTrackDocuments = new ArrayList<Document>();
      List<Document> alertDocuments = new ArrayList<Document>();
      List<SuperDocument> allDocuments = new ArrayList<SuperDocument>();
      // Zero means not yet set; the first replayed event's timestamp becomes the baseline for
      // pacing.
      double firstTime = 0;
      
      MongoClient client = new MongoClient(dataBaseHost+":"+dataBasePort);
      MongoDatabase db = client.getDatabase(dataBaseName);
      
      MongoCollection<Document> systemTrackCollection = db.getCollection("sysTracks");
      // Both collections are read fully into memory before anything is sent, in the order find
      // returns them, since no sort is given.
      MongoCursor<Document> systemTrackCur = systemTrackCollection.find().iterator();
      try {
        while (systemTrackCur.hasNext()) {
          systemTrackDocuments.add(systemTrackCur.next());
        }
      } finally {
        systemTrackCur.close();
      }
      
      MongoCollection<Document> alertCollection = db.getCollection("alerts");
      MongoCursor<Document> alertCur = alertCollection.find().iterator();
      try {
        while (alertCur.hasNext()) {
          alertDocuments.add(alertCur.next());
        }
      } finally {
          alertCur.close();
      }
      
      // merge both lists into one, ordered by timestamp
      int alertIdx = 0, sysTrackIdx = 0, allIdx;
      long alertTime, sysTrackTime;
      int alertsLeft = alertDocuments.size(), systemTracksLeft = systemTrackDocuments.size();
      // Two-way merge: each pass takes the head with the smaller timestamp, and on a tie the
      // system track goes first because the test is strict. Only heads are compared, so the result
      // is in time order only if each collection already is. Example: alert times [5, 9] and track
      // times [5, 7] give track 5, alert 5, track 7, alert 9.
      for (allIdx = 0;allIdx < alertDocuments.size()+systemTrackDocuments.size();allIdx++) {
        
        SuperDocument tempSD = new SuperDocument();

        if (alertsLeft > 0 && systemTracksLeft > 0) { //still more of each
          // The casts need the timestamp stored as a 64-bit integer; a 32-bit int or a missing
          // field throws here and ends the run through the outer catch.
          alertTime = ((long)alertDocuments.get(alertIdx).get("timestamp"));
          sysTrackTime = ((long)systemTrackDocuments.get(sysTrackIdx).get("timestamp"));
          if (alertTime < sysTrackTime) { //alert = small, its next
            tempSD.myDocumentType = SuperDocument.DocumentType.Alert;
            tempSD.myDocument = alertDocuments.get(alertIdx);
            alertIdx++;
            alertsLeft--;
          } else {
            tempSD.myDocumentType = SuperDocument.DocumentType.SystemTrack;
            tempSD.myDocument = systemTrackDocuments.get(sysTrackIdx);
            sysTrackIdx++;
            systemTracksLeft--;
          }
        } else {
          // Once one list runs out, the rest of the other is copied in order; both counts cannot
          // be zero here because the loop runs exactly as many times as there are documents.
          if (alertsLeft == 0 ) { //just systemTracks left
            tempSD.myDocumentType = SuperDocument.DocumentType.SystemTrack;
            tempSD.myDocument = systemTrackDocuments.get(sysTrackIdx);
            sysTrackIdx++;
            systemTracksLeft--;
          } else { //just alerts left
            tempSD.myDocumentType = SuperDocument.DocumentType.Alert;
            tempSD.myDocument = alertDocuments.get(alertIdx);
            alertIdx++;
            alertsLeft--;
          }
        }
        allDocuments.add(allIdx,tempSD);
      }

      try {
        Date now = new Date();
        // Real time elapsed since this start is compared with each event's offset from the first
        // timestamp, both taken as milliseconds.
        long startTime = now.getTime();
        
        Iterator<Document> sysIt = systemTrackDocuments.iterator();
        Iterator<Document> alIt = alertDocuments.iterator();
        Iterator <SuperDocument> allIt = allDocuments.iterator();
        
        while (allIt.hasNext()) {
          SuperDocument currentDocument = allIt.next();
          double trackTime = (long)currentDocument.myDocument.get("timestamp");
          // A first timestamp of zero or less leaves firstTime not positive, so the next event
          // sets the baseline again.
          if (!(firstTime > 0)) firstTime = trackTime;
          // now is refreshed only at the start and inside the wait loop, so this can lag the true
          // elapsed time.
          // That can only cause one more 10 ms poll, never an early send.
          double iterationTime = now.getTime() - startTime;
          
          // wait until the event's offset from the first event has elapsed in real time
          while (trackTime > firstTime+iterationTime) {
           // Example: with a first timestamp of 1000 and an event at 1500, this loop sleeps in 10
           // ms steps until at least 500 ms have passed since startTime, so the gaps between
           // events are reproduced to within about one poll.
           now = new Date();
           iterationTime = now.getTime() - startTime;
           TimeUnit.MILLISECONDS.sleep(10);
          }
          if (currentDocument.myDocumentType == SuperDocument.DocumentType.Alert) {
            // The id is parsed from its string form, so it may be stored as an integer type or a
            // numeric string; text and associatedObjectId are cast to String.
            Alert alert = Alert.newBuilder().
                         setId(Long.parseLong(currentDocument.myDocument.get("id").toString())).
                         setTimestamp((long)currentDocument.myDocument.get("timestamp")).
                         setSeverity(convertSeverityString(currentDocument.myDocument.get("severity").toString())).
                         setStatus(convertStatusString(currentDocument.myDocument.get("status").toString())).
                         setText((String)currentDocument.myDocument.get("text")).
                         setAssociatedObjectId((String)currentDocument.myDocument.get("associatedObjectId")).
                         build();
       
            try {
              // send is asynchronous, so this catch covers only errors thrown while the record is
              // queued; the alert id string is the record key.
              tdnAlertProducer.send(new ProducerRecord<String, byte[]>(kafkaAlertsTopic, 
                                                                       currentDocument.myDocument.get("id").toString(),
                                                                       alert.toByteArray()));
            } catch(Exception ex) {
              System.out.printf("Exception: %s continuing%n", ex);
            }
          } else {
            // Altitude is parsed from text, so an integer or double field both work, whereas
            // latitude, longitude, speed and course are cast straight to double and must be stored
            // as doubles.
            double theAltitude = Double.parseDouble(currentDocument.myDocument.get("altitude").toString());
            // Every replayed track is sent as an UPDATE with state UNKNOWN; track_id supplies both
            // the name and the numeric track id, and sensorId must parse as a long.
            SystemTrack sysTrack = SystemTrack.newBuilder().
                                               setName(currentDocument.myDocument.get("track_id").toString()).
                                               setTimestamp((long)currentDocument.myDocument.get("timestamp")).
                                               setEventType(SystemTrack.CUD.UPDATE).
                                               setLatitude((double)currentDocument.myDocument.get("latitude")).
                                               setLongitude((double)currentDocument.myDocument.get("longitude")).
                                               setAltitude(theAltitude).
                                               setSpeed((double)currentDocument.myDocument.get("speed")).
                                               setCourse((double)currentDocument.myDocument.get("course")).
                                               setState(SystemTrack.TrackState.UNKNOWN).
                                               setTrackId(Long.parseLong(currentDocument.myDocument.get("track_id").toString())).
                                               setSensorId(Long.parseLong(currentDocument.myDocument.get("sensorId").toString())).
                                               setDomain(convertTrackDomainString(currentDocument.myDocument.get("domain").toString())).
                                               setAffiliation(convertTrackAffiliationString(currentDocument.myDocument.get("affiliation").toString())).
                                               setTrackType(currentDocument.myDocument.get("trackType").toString()).
                                               build();
            try {
              // Keying by track_id keeps all updates of one track on the same partition under
              // Kafka's default partitioner, so consumers see them in order.
              tdnSysTrackProducer.send(new ProducerRecord<String, byte[]>(kafkaSysTracksTopic, 
                                                                          currentDocument.myDocument.get("track_id").toString(),
                                                                          sysTrack.toByteArray()));
            } catch(Exception ex) {
              System.out.printf("Exception: %s continuing%n", ex);
            }
            
          }
        }
      } finally {
        // Runs whether the replay loop ends normally or with an exception; closing the producers
        // waits for buffered records, so sends queued at the end are still delivered.
        systemTrackCur.close();
        alertCur.close();
        client.close();
        tdnSysTrackProducer.close();
        tdnAlertProducer.close();
      }
    } catch(Exception ex) {
      System.out.printf("Exception: %s continuing%n", ex);
    }
  }
}
