/*
 * Reports whether hrcs_esfullsynctask holds a task in status "1" for a given query entity and main
 * entity.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.multientity.IEsQueryEntityReleaseService;

public class EsQueryEntityReleaseService implements IEsQueryEntityReleaseService {
    /**
     * Stateless shared instance, handed out through the interface type.
     */
    private static final EsQueryEntityReleaseService INSTANCE = new EsQueryEntityReleaseService();

    public static IEsQueryEntityReleaseService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a full sync task of this query entity and main entity is running (syncstatus "1").
     */
    @Override
    public boolean isFullSync(String queryEntityNumber, String mainEntityNumber) {
        // All three filters must hold together; a task of the same query entity under another main
        // entity does not count.
        return new HRBaseServiceHelper("hrcs_esfullsynctask").isExists(new QFilter[]{
                new QFilter("queryentity", "=", queryEntityNumber), new QFilter("mainentity", "=", mainEntityNumber),
                new QFilter("syncstatus", "=", "1")});
    }
}
