package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * 字段选择页面的字段查询
 */
public class ChoiceFieldPageCustomQueryService {

    /**
     * The fields of the entity's design as maps with "field_id" and "field_name"; the keys of
     * fields that are not stored in the database are also added to noDBProps.
     */
    public List<Map<String, Object>> parsePropertySub(MainEntityType entityType, Object parent,
                                                      Map<String, Object> customParams, String filter,
                                                      List<String> noDBProps) {
        List<Map<String, Object>> fields = new ArrayList<>(entityType.getProperties().size());
        for (DynamicProperty property : entityType.getProperties()) {
            // field_name holds the display name in the current locale.
            Map<String, Object> field = new HashMap<>(4);
            field.put("field_id", property.getName());
            field.put("field_name", property.getDisplayName().getLocaleValue());
            fields.add(field);
            if (property.isDbIgnore()) {
                // noDBProps must be mutable and is only appended to; such fields still appear in
                // the result.
                noDBProps.add(property.getName());
            }
        }
        return fields;
    }
}
