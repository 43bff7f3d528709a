/*
 * Box and Organization have no builders, setters or parseFrom, unlike the generated classes, so
 * nothing shown here can fill their fields.
 */
package Diadoc.Api.Proto;

// Stand-in for the EDM operator SDK's generated message classes OrganizationProtos (plain classes with builders).
public final class OrganizationProtos {
    private OrganizationProtos() { }
    public static final class Box {
        private String boxId = "";
        private Organization organization;
        public String getBoxId() { return boxId; }
        public Organization getOrganization() { return organization == null ? Organization.getDefaultInstance() : organization; }
    }
    public static final class Organization {
        private String orgId = "";
        private String fullName = "";
        private String shortName = "";
        private String inn = "";
        private String kpp = "";
        private String ogrn = "";
        private java.util.List<Box> boxes = new java.util.ArrayList<>();
        public String getOrgId() { return orgId; }
        public String getFullName() { return fullName; }
        public String getShortName() { return shortName; }
        public String getInn() { return inn; }
        public String getKpp() { return kpp; }
        public String getOgrn() { return ogrn; }
        public java.util.List<Box> getBoxesList() { return java.util.Collections.unmodifiableList(boxes); }
        public static Organization getDefaultInstance() { return new Organization(); }
    }
}
