package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes LockModeProtos (plain classes with builders).
public final class LockModeProtos {
    private LockModeProtos() { }
    public enum LockMode { Send, Full }
}
