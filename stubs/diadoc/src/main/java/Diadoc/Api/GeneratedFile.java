package Diadoc.Api;

// Stand-in for the EDM operator SDK's GeneratedFile: a file the operator generated (title XML, rejection XML).
public class GeneratedFile {
    private String fileName;
    private byte[] content;

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}
