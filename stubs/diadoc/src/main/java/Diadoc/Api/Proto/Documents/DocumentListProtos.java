package Diadoc.Api.Proto.Documents;

// Stand-in for the EDM operator SDK's generated message classes DocumentListProtos (plain classes with builders).
public final class DocumentListProtos {
    private DocumentListProtos() { }
    public static final class DocumentList {
        private java.util.List<Diadoc.Api.Proto.Documents.DocumentProtos.Document> documents = new java.util.ArrayList<>();
        public java.util.List<Diadoc.Api.Proto.Documents.DocumentProtos.Document> getDocumentsList() { return java.util.Collections.unmodifiableList(documents); }
    }
}
