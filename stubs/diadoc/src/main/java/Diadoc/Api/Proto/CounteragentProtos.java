/*
 * Unlike generated protobuf classes, these have no builders or parseFrom, only getters.
 */
package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes CounteragentProtos (plain classes with builders).
public final class CounteragentProtos {
    private CounteragentProtos() { }
    public static final class Counteragent {
        private String indexKey = "";
        private Diadoc.Api.Proto.OrganizationProtos.Organization organization;
        public String getIndexKey() { return indexKey; }
        public Diadoc.Api.Proto.OrganizationProtos.Organization getOrganization() { return organization == null ? Diadoc.Api.Proto.OrganizationProtos.Organization.getDefaultInstance() : organization; }
    }
    public static final class CounteragentList {
        private java.util.List<Counteragent> counteragents = new java.util.ArrayList<>();
        public java.util.List<Counteragent> getCounteragentsList() { return java.util.Collections.unmodifiableList(counteragents); }
    }
}
