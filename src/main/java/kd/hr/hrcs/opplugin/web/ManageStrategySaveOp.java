/*
 * Passes entry changes of saved management strategies on to the entries that inherit them, then
 * writes strategy history. The begin hook snapshots the stored entries into oldEntryMap, and the
 * end hook reads that map, so both hooks must run in that order on one instance. Storage access is
 * left to subclasses through the abstract methods.
 */
package kd.hr.hrcs.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;

/**
 * 管理策略保存：分录变更后，继承该组织此业务领域的分录随之更新，并保存策略历史
 */
public abstract class ManageStrategySaveOp extends HRDataBaseOp {
    /**
     * Keyed by entry id and holding each entry as it was stored before this save; null until
     * beginOperationTransaction runs.
     */
    private Map<Long, DynamicObject> oldEntryMap;

    /**
     * Reads the stored entries of the strategies before they are saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Entries with id 0 are new and have no stored version, so they are left out of the
        // lookup. Later they find no snapshot and count as changed.
        List<Object> entryIds = Arrays.stream(e.getDataEntities())
                .flatMap(strategy -> strategy.getDynamicObjectCollection("entryentity").stream())
                .map(row -> row.getLong("id")).filter(id -> id != 0L).collect(Collectors.toList());
        // The merge function keeps the first row if the store returns an id twice, so toMap does
        // not throw on duplicates.
        oldEntryMap = Arrays.stream(getOldStrategyEntrys(entryIds))
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity(), (a, b) -> a));
    }

    /**
     * A new or changed entry is passed on to the entries that inherit its business field from this
     * strategy's org; then the history of their strategies and of the saved one is kept.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject strategy : e.getDataEntities()) {
            List<DynamicObject> inheritEntrys = new ArrayList<>();
            for (DynamicObject row : strategy.getDynamicObjectCollection("entryentity")) {
                DynamicObject oldRow = oldEntryMap.get(row.getLong("id"));
                // A row counts as unchanged only if every setting in ENTRY_SETTINGS compares equal
                // as a string, with nulls handled by Objects.equals. Such rows pass nothing on.
                if (oldRow != null && Arrays.stream(StrategyServiceHelper.ENTRY_SETTINGS).allMatch(s -> Objects.equals(oldRow.getString(s), row.getString(s)))) {
                    continue;
                }
                // The strategy's orgteam acts as the source org. For example, a changed row for
                // org 100 and business field 7 overwrites the settings on each entry returned for
                // the pair (100, 7).
                for (DynamicObject inheritEntry : getStrategyEntrysBySourceOrgId(strategy.get("orgteam.id"), row.get("bussinessfield.id"))) {
                    Arrays.stream(StrategyServiceHelper.ENTRY_SETTINGS).forEach(s -> inheritEntry.set(s, row.get(s)));
                    inheritEntrys.add(inheritEntry);
                }
            }
            String changeType = strategy.getString("changetype");
            if (!inheritEntrys.isEmpty()) {
                saveStrategyEntry(inheritEntrys.toArray(new DynamicObject[0]));
                List<Long> entryIds = inheritEntrys.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                for (DynamicObject inheritStrategy : getStrategyByEntryId(entryIds)) {
                    doSaveStrategyHis(new DynamicObject[]{inheritStrategy}, changeType);
                }
            }
            // The saved strategy is reloaded by id and its history is written even when nothing
            // was passed on.
            doSaveStrategyHis(new DynamicObject[]{getStrategyByStrategyId(strategy.getLong("id"))}, changeType);
        }
    }

    protected abstract void doSaveStrategyHis(DynamicObject[] strategys, String changeType);

    protected abstract DynamicObject[] getOldStrategyEntrys(List<Object> ids);

    protected abstract DynamicObject[] getStrategyEntrysBySourceOrgId(Object sourceOrgId, Object bussinessFieldId);

    protected abstract void saveStrategyEntry(DynamicObject[] stratgyEntrys);

    protected abstract DynamicObject[] getStrategyByEntryId(List<Long> entryIds);

    protected abstract DynamicObject getStrategyByStrategyId(Long strategyId);
}
