package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes CloudSignProtos (plain classes with builders).
public final class CloudSignProtos {
    private CloudSignProtos() { }
    public static final class AutosignReceiptsResult {
        private Integer signedReceiptsCount;
        private String nextBatchKey = "";
        public int getSignedReceiptsCount() { return signedReceiptsCount == null ? 0 : signedReceiptsCount; }
        public String getNextBatchKey() { return nextBatchKey; }
    }
}
