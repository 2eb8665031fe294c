// Stand-in for the host platform: form designs.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
