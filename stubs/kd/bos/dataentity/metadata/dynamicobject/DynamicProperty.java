// Stand-in for the host platform: a property of a form design.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicProperty {
    private final String name;
    private final ILocaleString displayName = new OrmLocaleValue();
    private final boolean dbIgnore;

    public DynamicProperty(String name, String displayName, boolean dbIgnore) {
        this.name = name;
        this.displayName.setLocaleValue(displayName);
        this.dbIgnore = dbIgnore;
    }

    public String getName() {
        return name;
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }
}
