/*
 * Builder-only filter: unlike the generated class, it has no getters, and setFromTimestamp accepts
 * null without throwing.
 */
package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes TimeBasedFilterProtos (plain classes with builders).
public final class TimeBasedFilterProtos {
    private TimeBasedFilterProtos() { }
    public static final class TimeBasedFilter {
        private Diadoc.Api.Proto.TimestampProtos.Timestamp fromTimestamp;
        private SortDirection sortDirection;
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
            private TimeBasedFilter m = new TimeBasedFilter();
            public Builder setFromTimestamp(Diadoc.Api.Proto.TimestampProtos.Timestamp v) { m.fromTimestamp = v; return this; }
            public Builder setFromTimestamp(Diadoc.Api.Proto.TimestampProtos.Timestamp.Builder v) { m.fromTimestamp = v.build(); return this; }
            public Builder setSortDirection(SortDirection v) { m.sortDirection = v; return this; }
            public TimeBasedFilter build() { return Diadoc.Api.ProtoSupport.copy(m); }
        }
    }
    public enum SortDirection { Ascending }
}
