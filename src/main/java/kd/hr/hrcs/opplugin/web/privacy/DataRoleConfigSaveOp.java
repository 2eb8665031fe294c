/*
 * After a data role's configuration is saved, brings the retention period configurations of the
 * same roles into line with the role's category rows and clears cached category entries. Retention
 * configs that reference any saved role are loaded in one query and grouped by role. For each
 * saved role, rows for categories no longer present are removed and missing ones are added, and
 * only the changed configs are saved together. Cache eviction runs for every saved entity whether
 * or not a retention config was found.
 */
package kd.hr.hrcs.opplugin.web.privacy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

@ExcludeFromJacocoGeneratedReport
public class DataRoleConfigSaveOp extends HRDataBaseOp {
    private static final String ROLE_ID = "role.id";
    private static final String ROLE_SORT_ID = "rolesort.id";

    /**
     * 数据配置变了,需要影响到切面权限_留存期数据
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // The ids of the saved entities serve both as the "in" filter and as the lookup keys into
        // the role grouping.
        List<Long> roleIdList = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        // 待处理的留存期配置
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_retentionconfig");
        DynamicObject[] retentionPeriods = serviceHelper.query(
                "id,role,entryentity,entryentity.rolesort,entryentity.retentionperiod",
                new QFilter[]{new QFilter("role", "in", roleIdList)});
        // When no retention config matches, the sync is skipped, but the cache eviction below
        // still runs.
        if (retentionPeriods.length != 0) {
            Map<Long, List<DynamicObject>> retentionPeriodGroup = Arrays.stream(retentionPeriods)
                    .collect(Collectors.groupingBy(retentionPeriod -> retentionPeriod.getLong(ROLE_ID)));
            DynamicObjectCollection saveRetentionPeriod = new DynamicObjectCollection();
            // 处理逻辑
            for (DynamicObject dataEntity : dataEntities) {
                // 该角色是否需要处理
                List<DynamicObject> dynamicObjectList = retentionPeriodGroup.get(dataEntity.getLong("id"));
                // A saved role with no retention config needs no changes.
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    continue;
                }

                // 新的id_sort集合
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
                // Holds the id of each entry row on the saved entity; it is compared with the
                // rolesort ids stored in the retention rows.
                Set<Long> newSortIdSet = entry.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());

                dynamicObjectList.forEach(dyn -> {
                    // 留存期集合
                    DynamicObjectCollection oldEntry = dyn.getDynamicObjectCollection("entryentity");
                    // 该留存期对应的id_sort集合
                    Set<Long> oldSortIdSet = dyn.getDynamicObjectCollection("entryentity").stream()
                            .map(row -> row.getLong(ROLE_SORT_ID)).collect(Collectors.toSet());
                    // id_sort集合无变动,健全判断
                    if (newSortIdSet.containsAll(oldSortIdSet) && newSortIdSet.size() == oldSortIdSet.size()) {
                        return;
                    }

                    // 顺着之前的去除无效的dataSort
                    oldSortIdSet.stream().filter(oldSortId -> !newSortIdSet.contains(oldSortId))
                            .forEach(oldSortId -> oldEntry.removeIf(oldRow -> Objects.equals(oldSortId, oldRow.getLong(ROLE_SORT_ID))));

                    // 顺着最新的新增其他的类别
                    newSortIdSet.stream().filter(newSortId -> !oldSortIdSet.contains(newSortId))
                            .forEach(newSortId -> {
                                // Example: old {1,2} and new {2,3} remove the row for 1, add a row
                                // for 3 and keep row 2 with its period. A new row gets only
                                // rolesort here, and retentionperiod is not set.
                                DynamicObject newRow = oldEntry.addNew();
                                // 设置类别
                                newRow.set("rolesort", newSortId);
                            });
                    // Added once per changed config, after both edits, so the single save below
                    // writes all of them.
                    saveRetentionPeriod.add(dyn);
                });
            }

            // 保存留存期配置
            serviceHelper.save(saveRetentionPeriod);
        }

        // Evicts the cached t_hrcs_datasortentry rows by entry row id for each saved entity.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_hrcs_datasortentry");
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
            entry.forEach(row -> cacheManager.removeByPrimaryKey(new Object[]{row.getLong("id")}));
        }
    }

}
