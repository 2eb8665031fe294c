/*
 * Allows stopping incremental sync only for a query entity whose status equals the BATCH_IMPORTED
 * release status and which is not in a full sync. When the status matches, it looks up the query
 * entity metadata by number and takes its main entity name. It then asks the release service
 * whether a full sync is running for that pair. Each failing entity gets one error labelled with
 * its query entity number.
 */
package kd.hr.hrcs.opplugin.web.multientity.validate;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;
import kd.hr.hrcs.bussiness.service.multientity.IEsQueryEntityReleaseService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EsQueryEntityReleaseService;

public class StopEntityIncrementUpdateOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject queryentity = (DynamicObject) dynamicObject.get("queryentity");
            //查询对象
            String queryEntityName = (String) queryentity.get("number");
            String status = (String) dynamicObject.get("status");
            // Any other status, including null, fails here and skips the full-sync lookup.
            if (!EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus().equals(status)) {
                this.addErrorMessage(entity, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s : 同步状态必须为'增量同步中'！", "StopEntityIncrementUpdateOpValidator_0", "hrmp-hbss-opplugin", new Object[0]), queryEntityName));
            } else {
                // The metadata lookup and service call happen only for entities that passed the
                // status check.
                QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(queryEntityName);
                String mainEntityName = queryEntity.getEntityName();
                IEsQueryEntityReleaseService esQueryEntityRelease = EsQueryEntityReleaseService.getInstance();
                boolean fullSync = esQueryEntityRelease.isFullSync(queryEntityName, mainEntityName);
                // A running full sync blocks the stop even when the status matches.
                if (fullSync) {
                    this.addErrorMessage(entity, String.format(Locale.ROOT,
                            ResManager.loadKDString("%s : 批量同步ES数据中，目前无法停止增量同步！", "StopEntityIncrementUpdateOpValidator_2", "hrmp-hbss-opplugin", new Object[0]), queryEntityName));
                }
            }
        }
    }
}
