// Stand-in for the host platform: form designs, from the app's resources and from a run's input.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class EntityMetadataCache {
    private static final Map<String, JSONObject> DESIGNS = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static void clear() {
        DESIGNS.clear();
    }

    public static void putDesign(String formId, JSONObject design) {
        DESIGNS.put(formId, design);
    }

    /** The design of a form: a run's input first, then the app's own designs/FORM.json. */
    public static JSONObject getDesign(String formId) {
        if (formId == null) {
            return null;
        }
        return DESIGNS.computeIfAbsent(formId, id -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/designs/" + id + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Null for an unknown form. */
    public static MainEntityType getDataEntityType(String formId) {
        JSONObject design = getDesign(formId);
        if (design == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(formId, design.getString("name"));
        type.setAlias(design.getString("alias"));
        fill(type, design);
        JSONObject entries = design.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntityType entryType = new EntityType(key, entry.getString("name"));
                fill(entryType, entry);
                type.getAllEntities().put(key, entryType);
                type.getProperties().add(new DynamicProperty(key, entry.getString("name"), false));
            }
        }
        return type;
    }

    private static void fill(EntityType type, JSONObject design) {
        JSONObject fields = design.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, name) -> type.getProperties().add(new DynamicProperty(key, String.valueOf(name),
                    design.getJSONArray("nodb") != null && design.getJSONArray("nodb").contains(key))));
        }
    }
}
