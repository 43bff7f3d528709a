/* Stand-in for the framework (fts core tier): the indexer of entities, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.fts.global.EntityInfo;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.microsoft.rtf.RTFParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.parser.txt.TXTParser;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the index document of an instance: "id" and "entity" (stored, not analyzed), "all" (the text of the
 * described properties and of attached files, each opened by its field marker, stored with term vectors for
 * highlighting), "morphologyAll" (the same text, not stored) and "links" (one {@link EntityInfo} term per
 * referenced instance).
 */
public class LuceneIndexerBean implements LuceneIndexer {

    private static final Logger log = LoggerFactory.getLogger(LuceneIndexerBean.class);

    public static final String FLD_ID = "id";
    public static final String FLD_ENTITY = "entity";
    public static final String FLD_ALL = "all";
    public static final String FLD_MORPHOLOGY_ALL = "morphologyAll";
    public static final String FLD_LINKS = "links";
    /** Opens the text of a property in "all": "^^" and the property path with "^" for its dots, e.g. "^^docKind^name". */
    public static final String FIELD_MARKER = "^^";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    protected final List<DocumentCreatedListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(DocumentCreatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void indexEntity(String entityName, Object entityId, FtsChangeType changeType, IndexWriter writer) {
        try {
            Term idTerm = new Term(FLD_ID, entityId.toString());
            if (changeType == FtsChangeType.DELETE) {
                writer.deleteDocuments(idTerm);
                return;
            }
            MetaClass metaClass = metadata.getClassNN(entityName);
            EntityDescr descr = entityDescrsManager.getDescrByMetaClass(metaClass);
            Entity entity = descr == null ? null
                    : (Entity) persistence.getEntityManager().find(metaClass.getJavaClass(), entityId);
            if (entity == null) {
                writer.deleteDocuments(idTerm);
                return;
            }
            Document document = createDocument(entity, descr);
            for (DocumentCreatedListener listener : listeners) {
                listener.onDocumentCreated(document, entity, descr);
            }
            writer.updateDocument(idTerm, document);
        } catch (IOException e) {
            throw new RuntimeException("Unable to index " + entityName + "-" + entityId, e);
        }
    }

    protected Document createDocument(Entity entity, EntityDescr descr) {
        Document document = new Document();
        document.add(new StringField(FLD_ID, entity.getId().toString(), Field.Store.YES));
        document.add(new StringField(FLD_ENTITY, entity.getMetaClass().getName(), Field.Store.YES));

        StringBuilder sb = new StringBuilder();
        for (String property : descr.getPropertyNames()) {
            Object value = entity.getValueEx(property);
            if (value instanceof FileDescriptor) {
                appendFieldMarker(sb, property);
                appendFileContent(sb, (FileDescriptor) value);
            } else if (value != null && StringUtils.isNotBlank(value.toString())) {
                appendFieldMarker(sb, property);
                appendString(sb, value.toString());
            }
        }
        for (String property : descr.getLinkProperties()) {
            Object value = entity.getValueEx(property);
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(value);
            for (Object linked : values) {
                if (linked instanceof FileDescriptor) {
                    appendFieldMarker(sb, property);
                    appendFileContent(sb, (FileDescriptor) linked);
                } else if (linked instanceof Entity) {
                    Entity linkedEntity = (Entity) linked;
                    document.add(new StringField(FLD_LINKS,
                            new EntityInfo(linkedEntity.getMetaClass().getName(), linkedEntity.getId()).toString(),
                            Field.Store.YES));
                }
            }
        }
        String text = sb.toString();

        FieldType allType = new FieldType(TextField.TYPE_STORED);
        allType.setStoreTermVectors(true);
        allType.setStoreTermVectorPositions(true);
        allType.setStoreTermVectorOffsets(true);
        document.add(new Field(FLD_ALL, text, allType));
        FieldType morphologyType = new FieldType(TextField.TYPE_NOT_STORED);
        morphologyType.setStoreTermVectors(true);
        morphologyType.setStoreTermVectorPositions(true);
        morphologyType.setStoreTermVectorOffsets(true);
        document.add(new Field(FLD_MORPHOLOGY_ALL, text, morphologyType));
        return document;
    }

    /** Appends the text of the file, read by the Tika parser of its extension. */
    protected void appendFileContent(StringBuilder sb, FileDescriptor fileDescriptor) {
        Parser parser = getParser(fileDescriptor);
        if (parser == null) {
            return;
        }
        FileStorageAPI fs = AppBeans.get(FileStorageAPI.NAME);
        try {
            byte[] data = fs.loadFile(fileDescriptor);
            StringWriter writer = new StringWriter();
            parser.parse(new ByteArrayInputStream(data), new BodyContentHandler(writer),
                    new org.apache.tika.metadata.Metadata(), new ParseContext());
            appendString(sb, writer.toString());
        } catch (FileStorageException e) {
            log.error("Error indexing file {}: {}", fileDescriptor.getName(), e.getMessage());
        } catch (Exception e) {
            log.error("Error indexing file " + fileDescriptor.getName(), e);
        }
    }

    /** The Tika parser of the file's extension, or null if its text is not indexed. */
    protected Parser getParser(FileDescriptor fileDescriptor) {
        String ext = StringUtils.lowerCase(fileDescriptor.getExtension());
        if (ext == null) {
            return null;
        }
        switch (ext) {
            case "pdf":
                return new PDFParser();
            case "doc":
            case "xls":
            case "ppt":
                return new OfficeParser();
            case "docx":
            case "xlsx":
            case "pptx":
                return new OOXMLParser();
            case "rtf":
                return new RTFParser();
            case "txt":
                return new TXTParser();
            default:
                return null;
        }
    }

    protected void appendString(StringBuilder sb, String value) {
        if (StringUtils.isNotBlank(value)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value.trim());
        }
    }

    /** Opens the text of the property: its field marker. */
    protected void appendFieldMarker(StringBuilder sb, String property) {
        appendString(sb, FIELD_MARKER + property.replace('.', '^'));
    }
}
