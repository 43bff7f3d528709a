package Diadoc.Api;

// Stand-in for the EDM operator SDK's DocumentZipResult: the archive's name on the shelf, or the seconds to wait
// before asking again.
public class DocumentZipResult {
    private int retryAfter;
    private DocumentZip documentZip;

    public int getRetryAfter() {
        return retryAfter;
    }

    public boolean hasContent() {
        return documentZip != null;
    }

    public DocumentZip getDocumentZip() {
        return documentZip;
    }

    public static class DocumentZip {
        private String zipFileNameOnShelf;

        public String getZipFileNameOnShelf() {
            return zipFileNameOnShelf;
        }
    }
}
