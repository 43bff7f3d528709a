/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.importexport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * {@link EntityImportExportService}: the JSON is an array of exported instances ({@code "_entityName"}, {@code "id"}
 * and the attributes by name); each is stored over the instance of that id (a new one where there is none): its
 * local attributes where the view says so, and the references the view names set to the stored (or just
 * imported) instance of the referenced {@code "id"}. A ZIP holds that JSON as its first ".json" entry.
 */
@Service(EntityImportExportService.NAME)
public class EntityImportExportServiceBean implements EntityImportExportService {

    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MetadataTools metadataTools;

    @Override
    public Collection<Entity> importEntitiesFromJSON(String json, EntityImportView view) {
        JsonElement root = JsonParser.parseString(json);
        JsonArray array;
        if (root.isJsonArray()) {
            array = root.getAsJsonArray();
        } else {
            array = new JsonArray();
            array.add(root);
        }
        List<Entity> result = new ArrayList<>();
        Map<Object, Entity> imported = new HashMap<>();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            for (JsonElement element : array) {
                result.add(importEntity(element.getAsJsonObject(), view, em, imported));
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return result;
    }

    @Override
    public Collection<Entity> importEntitiesFromZIP(byte[] zipBytes, EntityImportView view) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().toLowerCase().endsWith(".json")) {
                    return importEntitiesFromJSON(new String(zip.readAllBytes(), StandardCharsets.UTF_8), view);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read the ZIP archive", e);
        }
        throw new IllegalArgumentException("The ZIP archive holds no JSON file");
    }

    @SuppressWarnings("unchecked")
    protected Entity importEntity(JsonObject object, EntityImportView view, EntityManager em, Map<Object, Entity> imported) {
        MetaClass metaClass = object.has("_entityName")
                ? metadata.getClassNN(object.get("_entityName").getAsString())
                : metadata.getClassNN(view.getEntityClass());
        // The stub reads only UUID ids. The framework also imports entities whose ids are of other
        // types.
        UUID id = object.has("id") ? UUID.fromString(object.get("id").getAsString()) : null;
        Entity entity = id == null ? null : (Entity) em.find(metaClass.getJavaClass(), id);
        boolean isNew = entity == null;
        if (isNew) {
            entity = (Entity) metadata.create(metaClass.getJavaClass());
            if (id != null && entity instanceof BaseUuidEntity) {
                ((BaseUuidEntity) entity).setId(id);
            }
        }
        for (MetaProperty property : metaClass.getProperties()) {
            String name = property.getName();
            if (!object.has(name) || "id".equals(name) || metadataTools.isSystem(property)
                    || !metadataTools.isPersistent(property)) {
                continue;
            }
            JsonElement value = object.get(name);
            if (property.getRange().isClass()) {
                // The stub skips to-many references and reads only the property names in the view,
                // not its import rules. The framework imports collections by the view's collection
                // policy.
                if (view.getProperties().contains(name) && !property.getRange().getCardinality().isMany()) {
                    entity.setValue(name, reference(value, property.getRange().asClass(), em, imported));
                }
            } else if (view.isLocalProperties()) {
                entity.setValue(name, value == null || value.isJsonNull() ? null : convert(value, property));
            }
        }
        if (isNew) {
            em.persist(entity);
        }
        imported.put(entity.getId(), entity);
        return entity;
    }

    protected Entity reference(JsonElement value, MetaClass metaClass, EntityManager em, Map<Object, Entity> imported) {
        if (value == null || value.isJsonNull() || !value.getAsJsonObject().has("id")) {
            return null;
        }
        UUID id = UUID.fromString(value.getAsJsonObject().get("id").getAsString());
        Entity entity = imported.get(id);
        // In the stub, a referenced id that is neither just imported nor stored gives null. The
        // framework does this only where the view's reference behaviour ignores missing instances;
        // otherwise it fails.
        return entity != null ? entity : (Entity) em.find(metaClass.getJavaClass(), id);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object convert(JsonElement value, MetaProperty property) {
        Class<?> type = property.getJavaType();
        String text = value.getAsString();
        if (type == String.class) return text;
        if (type == Integer.class || type == int.class) return value.getAsInt();
        if (type == Long.class || type == long.class) return value.getAsLong();
        if (type == Double.class || type == double.class) return value.getAsDouble();
        if (type == BigDecimal.class) return value.getAsBigDecimal();
        if (type == Boolean.class || type == boolean.class) return value.getAsBoolean();
        if (type == UUID.class) return UUID.fromString(text);
        if (Date.class.isAssignableFrom(type)) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Wrong date of " + property.getName() + ": " + text, e);
            }
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (constant instanceof EnumClass ? String.valueOf(((EnumClass) constant).getId()).equals(text)
                        : ((Enum) constant).name().equals(text)) {
                    return constant;
                }
            }
            return null;
        }
        return text;
    }
}
