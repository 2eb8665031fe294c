/*
 * Tests that saving an employee-management strategy carries its entry changes into the strategies
 * that inherit from it. Strategy 1 is edited. Strategies 2 and 4 hold inherited entries whose
 * source org is 100, strategy 3's source is the unrelated org 999, and the assertions read the
 * entries back from the store.
 */
package kd.hr.hrcs.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class EmpManageStrategySaveOpTest {

    /**
     * Reads the business unit of the first entry of a stored strategy.
     */
    private static long hrbu(long strategyId) {
        return Op.stored("hrcs_empstrategy", strategyId).getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id");
    }

    @Test
    void anEntryChangeReachesTheInheritingSubOrgStrategiesOnly() {
        Op op = Op.of("hrcs_empstrategy", "save", EmpManageStrategySaveOp.class)
                .store("hrcs_empstrategy",
                        "{'id':1,'orgteam':{'id':100},'strategytype':'emp','entryentity':[{'id':11,'bussinessfield':{'id':5},'strategyentrytype':'1','entryhrbu':{'id':900}}]}",
                        "{'id':2,'orgteam':{'id':200},'inheritedorg':{'id':100},'strategytype':'emp','entryentity':"
                                + "[{'id':21,'bussinessfield':{'id':5},'strategyentrytype':'2','entrysourceorg':{'id':100},'entryhrbu':{'id':900}}]}",
                        "{'id':3,'orgteam':{'id':300},'inheritedorg':{'id':999},'strategytype':'emp','entryentity':"
                                + "[{'id':31,'bussinessfield':{'id':5},'strategyentrytype':'2','entrysourceorg':{'id':999},'entryhrbu':{'id':900}}]}",
                        "{'id':4,'orgteam':{'id':400},'inheritedorg':{'id':200},'strategytype':'emp','entryentity':"
                                + "[{'id':41,'bussinessfield':{'id':5},'strategyentrytype':'2','entrysourceorg':{'id':100},'entryhrbu':{'id':900}}]}")
                .records("{'id':1,'entryentity':[{'id':11,'bussinessfield':{'id':5},'strategyentrytype':'1','entryhrbu':{'id':901}},"
                        + "{'bussinessfield':{'id':6},'strategyentrytype':'1','entryhrbu':{'id':902}}]}").run();
        // Only the saved record 1 is reported as a success; the inheriting strategies are changed
        // in the store without appearing in the result.
        assertEquals(List.of(1L), op.result.getSuccessPkIds());
        assertEquals(901L, hrbu(1));
        // Strategy 2 inherits from org 100 and its entry's source org is 100, so its business unit
        // follows the edit from 900 to 901.
        assertEquals(901L, hrbu(2));
        // Strategy 3's entry has source org 999, so it keeps 900.
        assertEquals(900L, hrbu(3));
        // Strategy 4 inherits from org 200, but its entry's source org is 100, so it changes as
        // well.
        assertEquals(901L, hrbu(4));
        // a new field reaches the sub-organisations of the inheriting strategies too
        for (long id : new long[]{2, 4}) {
            DynamicObject added = Op.stored("hrcs_empstrategy", id).getDynamicObjectCollection("entryentity").get(1);
            assertEquals(902L, added.getLong("entryhrbu.id"));
            assertEquals(6L, added.getLong("bussinessfield.id"));
        }
        // Strategy 3 also gets no copy of the new field-6 entry.
        assertEquals(1, Op.stored("hrcs_empstrategy", 3).getDynamicObjectCollection("entryentity").size());
    }
}
