package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes AsyncMethodResultProtos (plain classes with builders).
public final class AsyncMethodResultProtos {
    private AsyncMethodResultProtos() { }
    public static final class AsyncMethodResult {
        private String taskId = "";
        public String getTaskId() { return taskId; }
    }
}
