package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes TimestampProtos (plain classes with builders).
public final class TimestampProtos {
    private TimestampProtos() { }
    public static final class Timestamp {
        private Long ticks;
        public long getTicks() { return ticks == null ? 0L : ticks; }
        public static Builder newBuilder() { return new Builder(); }
        public static Timestamp getDefaultInstance() { return new Timestamp(); }
        public static final class Builder {
            private Timestamp m = new Timestamp();
            public Builder setTicks(long v) { m.ticks = v; return this; }
            public Timestamp build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
}
