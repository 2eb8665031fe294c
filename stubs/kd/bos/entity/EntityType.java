// Stand-in for the host platform: a form or entry of a design.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType {
    private final String name;
    private final ILocaleString displayName = new OrmLocaleValue();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String alias;

    public EntityType(String name, String displayName) {
        this.name = name;
        this.displayName.setLocaleValue(displayName);
    }

    public String getName() {
        return name;
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(name);
    }
}
