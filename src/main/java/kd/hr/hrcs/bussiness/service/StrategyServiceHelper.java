/*
 * Reads, writes and propagates the entry rows of hrcs_empstrategy strategies. Entry rows are found
 * by loading whole strategies that match a filter and keeping the wanted rows. Each kept row is
 * tagged with its strategy's id under STRATEGY_ID, which saveEmpStrategyEntry needs to find where
 * to write it back. sysnSubOrgStrategy pushes a saved strategy's entry settings down to the
 * strategies of inheriting organisations and then repeats from each of them.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员管理策略：策略分录按业务领域记录 HRBU、是否启用和默认策略；继承的分录（strategyentrytype "2"）记录来源组织
 */
public final class StrategyServiceHelper {
    public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");
    /** The strategy an entry row was read from; it is not stored with the row. */
    private static final String STRATEGY_ID = "strategyid";
    /**
     * The strategyentrytype value that marks an inherited entry row.
     */
    private static final String INHERITED = "2";
    /** The settings that an inherited entry takes from its source. */
    public static final String[] ENTRY_SETTINGS = {"entryhrbu", "entryenable", "entrydefstrategy", "entrychangetype"};

    private StrategyServiceHelper() {
    }

    /**
     * The filter only picks strategies that have some matching row; a loaded strategy carries all
     * its rows, so rowFilter narrows them to the wanted ones.
     */
    private static DynamicObject[] entries(QFilter filter, Predicate<DynamicObject> rowFilter) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject strategy : EMP_STRATEGY_HELPER.query("id,entryentity", new QFilter[]{filter})) {
            for (DynamicObject row : strategy.getDynamicObjectCollection("entryentity")) {
                if (rowFilter.test(row)) {
                    // Tags the row with its strategy id so saveEmpStrategyEntry can later write it
                    // back into that strategy.
                    row.set(STRATEGY_ID, strategy.getLong("id"));
                    rows.add(row);
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] getEmpStrategyEntryById(List<Object> entryIds) {
        // Ids are normalised through their string form, so 12, 12L and "12" all become 12L and
        // compare equal to the row ids; duplicates collapse in the set.
        Set<Long> ids = entryIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toSet());
        return entries(new QFilter("entryentity.id", "in", ids), row -> ids.contains(row.getLong("id")));
    }

    /**
     * The inherited entries, in any strategy, whose source org and business field are these.
     */
    public static DynamicObject[] getEmpStrategyEntryBySourceOrgListAndBussinessField(Object sourceOrgId, Object bussinessFieldId) {
        // Source org and business field are compared as strings, so the ids may be passed as Long
        // or String; rows of other entry types are dropped even when their source org matches.
        return entries(new QFilter("entryentity.entrysourceorg", "=", sourceOrgId),
                row -> INHERITED.equals(row.getString("strategyentrytype"))
                        && Objects.equals(row.getString("entrysourceorg.id"), String.valueOf(sourceOrgId))
                        && Objects.equals(row.getString("bussinessfield.id"), String.valueOf(bussinessFieldId)));
    }

    /**
     * Writes each entry row back into the strategy it was read from.
     */
    public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {
        for (DynamicObject entry : strategyEntrys) {
            // Relies on the STRATEGY_ID tag set when the entry was read; each entry costs one load
            // and one save, so two entries of one strategy save it twice, the second load seeing
            // the first save.
            DynamicObject strategy = EMP_STRATEGY_HELPER.queryOne("id,entryentity", entry.getLong(STRATEGY_ID));
            DynamicObjectCollection rows = strategy.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getLong("id") == entry.getLong("id")) {
                    DynamicObject row = entry.copy();
                    // The copy drops the tag before replacing the stored row, so the strategy id
                    // is not saved with it while the caller's entry keeps it.
                    row.getValues().remove(STRATEGY_ID);
                    rows.set(i, row);
                }
            }
            EMP_STRATEGY_HELPER.saveOne(strategy);
        }
    }

    public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {
        return EMP_STRATEGY_HELPER.query("id,entryentity", new QFilter[]{new QFilter("entryentity.id", "in", entryIds)});
    }

    public static DynamicObject getEmpStrategyByStrategyId(Long strategyId) {
        return EMP_STRATEGY_HELPER.queryOne("id,orgteam,changetype,entryentity", strategyId);
    }

    /**
     * The strategies of this type whose org inherits from the saved strategy's org take the saved
     * strategy's settings on their inherited entries of the same business field; an inherited
     * field they lack is added. Each strategy synced so is a saved strategy too: its own
     * sub-organisations follow it the same way.
     */
    public static void sysnSubOrgStrategy(DynamicObject storedStrategy, DynamicObject strategy, String strategyType) {
        if (storedStrategy == null) {
            return;
        }
        Object orgId = storedStrategy.get("orgteam.id");
        // Sub strategies are those of the same type whose inherited org is the saved strategy's
        // org, excluding the saved strategy itself.
        DynamicObject[] subStrategys = EMP_STRATEGY_HELPER.query("id,orgteam,entryentity", new QFilter[]{
                new QFilter("inheritedorg", "=", orgId), new QFilter("strategytype", "=", strategyType),
                new QFilter("id", "!=", storedStrategy.getPkValue())});
        for (DynamicObject subStrategy : subStrategys) {
            DynamicObjectCollection subRows = subStrategy.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : storedStrategy.getDynamicObjectCollection("entryentity")) {
                String field = row.getString("bussinessfield.id");
                // Matches the sub strategy's row by business field; if several rows share the
                // field, only the first is updated.
                DynamicObject subRow = subRows.stream().filter(r -> Objects.equals(r.getString("bussinessfield.id"), field))
                        .findFirst().orElse(null);
                // A missing field gets a new inherited row whose source org is the saved
                // strategy's org and whose org team is the sub strategy's own.
                if (subRow == null) {
                    subRow = subRows.addNew();
                    subRow.set("bussinessfield", row.get("bussinessfield"));
                    subRow.set("strategyentrytype", INHERITED);
                    subRow.set("entrysourceorg", orgId);
                    subRow.set("entryorgteam", subStrategy.get("orgteam"));
                } else if (!INHERITED.equals(subRow.getString("strategyentrytype"))) {
                    continue;
                }
                for (String setting : ENTRY_SETTINGS) {
                    subRow.set(setting, row.get(setting));
                }
            }
            EMP_STRATEGY_HELPER.saveOne(subStrategy);
            // Recursing with the sub strategy as source pushes the values further down: if B
            // inherits from A and C from B, saving A updates B, then C takes B's settings with B's
            // org as source.
            sysnSubOrgStrategy(subStrategy, subStrategy, strategyType);
        }
    }

}
