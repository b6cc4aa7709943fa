/*
 * Tags a MongoDB document as either a system track or an alert.
 */
package au.gov.wellaza.dst.ftms.tms.eventreplay;

import org.bson.Document;

public class SuperDocument {
  enum DocumentType {SystemTrack, Alert;}
  DocumentType myDocumentType;
  Document myDocument;
}
