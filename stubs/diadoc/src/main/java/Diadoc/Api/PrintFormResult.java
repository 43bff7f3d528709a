package Diadoc.Api;

// Stand-in for the EDM operator SDK's PrintFormResult: a print form, or the seconds to wait before asking again.
public class PrintFormResult {
    private int retryAfter;
    private PrintFormContent content;

    public int getRetryAfter() {
        return retryAfter;
    }

    public PrintFormContent getContent() {
        return content;
    }

    public static class PrintFormContent {
        private byte[] bytes;

        public byte[] getBytes() {
            return bytes;
        }
    }
}
