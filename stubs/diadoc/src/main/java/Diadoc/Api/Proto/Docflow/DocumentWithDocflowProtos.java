/*
 * Unlike generated protobuf code, there is no builder, parsing or value equals, and
 * getDefaultInstance returns a new object rather than a shared singleton.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes DocumentWithDocflowProtos (plain classes with builders).
public final class DocumentWithDocflowProtos {
    private DocumentWithDocflowProtos() { }
    public static final class DocumentWithDocflow {
        private Diadoc.Api.Proto.DocumentIdProtos.DocumentId documentId;
        private Diadoc.Api.Proto.Docflow.DocflowProtos.Docflow docflow;
        private Diadoc.Api.Proto.TimestampProtos.Timestamp lastEventTimestamp;
        public Diadoc.Api.Proto.DocumentIdProtos.DocumentId getDocumentId() { return documentId == null ? Diadoc.Api.Proto.DocumentIdProtos.DocumentId.getDefaultInstance() : documentId; }
        public Diadoc.Api.Proto.Docflow.DocflowProtos.Docflow getDocflow() { return docflow == null ? Diadoc.Api.Proto.Docflow.DocflowProtos.Docflow.getDefaultInstance() : docflow; }
        public boolean hasDocflow() { return docflow != null; }
        public Diadoc.Api.Proto.TimestampProtos.Timestamp getLastEventTimestamp() { return lastEventTimestamp == null ? Diadoc.Api.Proto.TimestampProtos.Timestamp.getDefaultInstance() : lastEventTimestamp; }
        public static DocumentWithDocflow getDefaultInstance() { return new DocumentWithDocflow(); }
    }
}
