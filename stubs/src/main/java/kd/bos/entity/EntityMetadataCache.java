// Stand-in for the host platform: the entity metadata, read from metadata/<entity>.json on the class path.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.impl.EntityStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * Null for an entity without metadata. The first load also makes the entity's tables and
     * inserts its preset rows.
     */
    public static synchronized MainEntityType getDataEntityType(String entity) {
        if (!TYPES.containsKey(entity)) {
            JSONObject json = read(entity);
            TYPES.put(entity, json == null ? null : load(entity, json));
        }
        return TYPES.get(entity);
    }

    private static MainEntityType load(String entity, JSONObject json) {
        Set<String> required = new LinkedHashSet<>();
        if (json.containsKey("required")) {
            required.addAll(json.getJSONArray("required").toJavaList(String.class));
        }
        String billNo = json.getString("billNo");
        MainEntityType type =
            billNo == null ? new MainEntityType(entity, required) : new BillEntityType(entity, required, billNo);
        if (json.containsKey("template")) {
            addFields(type, read(json.getString("template")).getJSONObject("fields"));
        }
        addFields(type, json.getJSONObject("fields"));
        // Making the entity's tables and inserting its preset rows on first load happens only in
        // this stub. The platform's metadata cache only serves metadata and does not touch the
        // database.
        EntityStore.create(type, json.getJSONArray("rows"));
        return type;
    }

    /**
     * A field's kind is a name, or a JSON object of the fields of an entry.
     */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                addFields(itemType, (JSONObject)field.getValue());
                type.addProperty(new DynamicCollectionProperty(name, itemType));
                continue;
            }
            type.addProperty(switch ((String)field.getValue()) {
                case "text" -> new DynamicProperty(name, String.class);
                case "long" -> new DynamicProperty(name, Long.class);
                case "int" -> new DynamicProperty(name, Integer.class);
                case "amount" -> new AmountProp(name);
                case "boolean" -> new BooleanProp(name);
                case "date" -> new DateProp(name);
                case "datetime" -> new DateTimeProp(name);
                case "basedata" -> new BasedataProp(name);
                default -> throw new IllegalArgumentException("Unknown kind of field " + name);
            });
        }
    }

    private static JSONObject read(String entity) {
        String path = "metadata/" + entity + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
