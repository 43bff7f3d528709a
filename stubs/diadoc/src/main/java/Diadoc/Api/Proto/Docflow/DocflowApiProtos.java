/*
 * These builders accept null in their setters and in addRequests and store it, where generated
 * protobuf builders throw NullPointerException. The request classes also have no getters, unlike
 * generated ones, so their fields are reached through reflection, as when DiadocApi turns a
 * request into JSON.
 */
package Diadoc.Api.Proto.Docflow;

// Stand-in for the EDM operator SDK's generated message classes DocflowApiProtos (plain classes with builders).
public final class DocflowApiProtos {
    private DocflowApiProtos() { }
    public static final class DocflowEvent {
        private com.google.protobuf.ByteString indexKey;
        private String eventId = "";
        private Diadoc.Api.Proto.TimestampProtos.Timestamp timestamp;
        private Diadoc.Api.Proto.DocumentIdProtos.DocumentId documentId;
        private Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow document;
        private Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow previousDocumentState;
        /**
         * When no index key came back, this returns null. A generated getter for an unset bytes
         * field returns ByteString.EMPTY instead, so calling a method on the result here can throw
         * NullPointerException.
         */
        public com.google.protobuf.ByteString getIndexKey() { return indexKey; }
        public String getEventId() { return eventId; }
        public Diadoc.Api.Proto.TimestampProtos.Timestamp getTimestamp() { return timestamp == null ? Diadoc.Api.Proto.TimestampProtos.Timestamp.getDefaultInstance() : timestamp; }
        public Diadoc.Api.Proto.DocumentIdProtos.DocumentId getDocumentId() { return documentId == null ? Diadoc.Api.Proto.DocumentIdProtos.DocumentId.getDefaultInstance() : documentId; }
        public Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow getDocument() { return document == null ? Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow.getDefaultInstance() : document; }
        public Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow getPreviousDocumentState() { return previousDocumentState == null ? Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow.getDefaultInstance() : previousDocumentState; }
        public boolean hasPreviousDocumentState() { return previousDocumentState != null; }
    }
    public static final class GetDocflowBatchRequest {
        private java.util.List<GetDocflowRequest> requests = new java.util.ArrayList<>();
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private GetDocflowBatchRequest m = new GetDocflowBatchRequest();
            public Builder addRequests(GetDocflowRequest v) { m.requests.add(v); return this; }
            public Builder addRequests(GetDocflowRequest.Builder v) { m.requests.add(v.build()); return this; }
            public GetDocflowBatchRequest build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class GetDocflowBatchResponse {
        private java.util.List<Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow> documents = new java.util.ArrayList<>();
        public java.util.List<Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos.DocumentWithDocflow> getDocumentsList() { return java.util.Collections.unmodifiableList(documents); }
    }
    public static final class GetDocflowEventsRequest {
        private Boolean populateDocuments;
        private Boolean populatePreviousDocumentStates;
        private Diadoc.Api.Proto.TimeBasedFilterProtos.TimeBasedFilter filter;
        private com.google.protobuf.ByteString afterIndexKey;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private GetDocflowEventsRequest m = new GetDocflowEventsRequest();
            public Builder setPopulateDocuments(boolean v) { m.populateDocuments = v; return this; }
            public Builder setPopulatePreviousDocumentStates(boolean v) { m.populatePreviousDocumentStates = v; return this; }
            public Builder setFilter(Diadoc.Api.Proto.TimeBasedFilterProtos.TimeBasedFilter v) { m.filter = v; return this; }
            public Builder setFilter(Diadoc.Api.Proto.TimeBasedFilterProtos.TimeBasedFilter.Builder v) { m.filter = v.build(); return this; }
            public Builder setAfterIndexKey(com.google.protobuf.ByteString v) { m.afterIndexKey = v; return this; }
            public GetDocflowEventsRequest build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public static final class GetDocflowEventsResponse {
        private java.util.List<DocflowEvent> events = new java.util.ArrayList<>();
        private Integer totalCount;
        public java.util.List<DocflowEvent> getEventsList() { return java.util.Collections.unmodifiableList(events); }
        public int getTotalCount() { return totalCount == null ? 0 : totalCount; }
        public boolean hasTotalCount() { return totalCount != null; }
    }
    public static final class GetDocflowRequest {
        private Diadoc.Api.Proto.DocumentIdProtos.DocumentId documentId;
        private String lastEventId = "";
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private GetDocflowRequest m = new GetDocflowRequest();
            public Builder setDocumentId(Diadoc.Api.Proto.DocumentIdProtos.DocumentId v) { m.documentId = v; return this; }
            public Builder setDocumentId(Diadoc.Api.Proto.DocumentIdProtos.DocumentId.Builder v) { m.documentId = v.build(); return this; }
            public Builder setLastEventId(String v) { m.lastEventId = v; return this; }
            public GetDocflowRequest build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
