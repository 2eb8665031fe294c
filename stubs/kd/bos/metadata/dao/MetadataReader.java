// Stand-in for the host platform: reads a design ("controls" of a form, "entity" of a query entity).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataReader {
    public MetadataReader(boolean useCache) {
    }

    public Object readMeta(String id, Class<?> type) {
        JSONObject design = EntityMetadataCache.getDesign(id);
        if (design == null) {
            return null;
        }
        if (type == QueryEntity.class) {
            return new QueryEntity(design.getString("entity"));
        }
        FormMetadata meta = new FormMetadata();
        JSONArray controls = design.getJSONArray("controls");
        if (controls != null) {
            controls.forEach(key -> meta.getItems().add(new ControlAp(String.valueOf(key))));
        }
        return meta;
    }
}
