/*
 * Finds the scheme boids the current user may operate in two queries. The first reads the user's
 * admin groups from hrcs_admingroupuser, and the second reads the boid of each hrcs_dynascheme row
 * in one of those groups. Both results are sets, so a scheme reached through two groups appears
 * once.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动态授权方案
 */
public final class DynaAuthSchemeServiceHelper {
    private DynaAuthSchemeServiceHelper() {
    }

    /**
     * The boids of the schemes whose admin group holds the current user.
     */
    public static Set<Long> queryOperationalSchemes() {
        Set<Long> groupIds = Arrays.stream(new HRBaseServiceHelper("hrcs_admingroupuser").query("admingroup",
                        new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())}))
                .map(row -> row.getLong("admingroup.id")).collect(Collectors.toSet());
        // With no groups, the empty set is still passed to the in filter.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_dynascheme").query("boid",
                        new QFilter[]{new QFilter("admingroup", "in", groupIds)}))
                .map(row -> row.getLong("boid")).collect(Collectors.toSet());
    }
}
