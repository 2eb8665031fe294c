/*
 * Employee-strategy version of the strategy save operation. Each overridden hook sends a lookup or
 * a save to the employee methods of StrategyServiceHelper, while the inherited save flow decides
 * when the hooks are called. After a save, the history hook reads the strategy back from storage
 * with its entry rows. It then passes that copy and the in-memory strategy to the sub-organization
 * sync, with the type "emp".
 */
package kd.hr.hrcs.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;

/**
 * @Description 人员策略保存
 */
@ExcludeFromJacocoGeneratedReport
public class EmpManageStrategySaveOp extends ManageStrategySaveOp {

    @Override
    protected void doSaveStrategyHis(DynamicObject[] strategys, String changeType) {
        // Expects at least one strategy and uses only the first one; the rest of the array gets no
        // history here.
        DynamicObject strategy = strategys[0];
        Long dyId = strategy.getLong("id");
        //保存策略新历史
        DynamicObject empStrategyDyc = StrategyServiceHelper.EMP_STRATEGY_HELPER.queryOne("id, orgteam, inheritedorg, hrbu,"
                + " sourceorg, strategytype, status, enable,"
                + "effdt, effectivedate,changetype, modifytime, modifier, "
                + "entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, "
                + "entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield, "
                + "entryentity.strategyentrytype,entryentity.entrysourceorg, "
                + "entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
                + "entryentity.entrychangetype", dyId);
       // The reloaded copy is queried by the in-memory strategy's id and carries the header and
       // entry fields listed above.
       StrategyServiceHelper.sysnSubOrgStrategy(empStrategyDyc, strategy, "emp");
    }

    @Override
    protected DynamicObject[] getOldStrategyEntrys(List<Object> ids) {
        return StrategyServiceHelper.getEmpStrategyEntryById(ids);
    }

    @Override
    protected DynamicObject[] getStrategyEntrysBySourceOrgId(Object sourceOrgId, Object bussinessFieldId) {
        return StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(sourceOrgId, bussinessFieldId);
    }

    @Override
    protected void saveStrategyEntry(DynamicObject[] stratgyEntrys) {
        StrategyServiceHelper.saveEmpStrategyEntry(stratgyEntrys);
    }

    @Override
    protected DynamicObject[] getStrategyByEntryId(List<Long> entryIds) {
        return StrategyServiceHelper.getEmpStrategyByEntryId(entryIds);
    }

    @Override
    protected DynamicObject getStrategyByStrategyId(Long strategyId) {
        return StrategyServiceHelper.getEmpStrategyByStrategyId(strategyId);
    }
}
