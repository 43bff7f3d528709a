package Diadoc.Api;

import java.util.Date;

// Stand-in for the EDM operator SDK's DocumentsFilter: the query of a document list, set field by field.
public class DocumentsFilter {
    public String boxId;
    public String filterCategory;
    public Date timestampFrom;
    public String afterIndexKey;
    public Integer count;
}
