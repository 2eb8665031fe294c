/*
 * Checks how the message-center operations write exception feedback to entry rows and to their
 * logs. op() gives each run one record with four entry rows and four logs keyed to those rows,
 * runs the chosen key and plugin class on record 1, and the tests then read the stored results
 * back.
 */
package kd.hr.hrcs.opplugin.web.msgcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.opplugin.Op;

class MsgCenterOpTest {
    /**
     * Only row 11 should end with B: row 12 has status '1', row 13 has an empty status, and row 14
     * already carries feedback A.
     */
    private static final String RECORD = "{'id':1,'entryentity':[{'id':11,'handlestatus':'2'},{'id':12,'handlestatus':'1'},"
            + "{'id':13,'handlestatus':''},{'id':14,'handlestatus':'2','exceptionfeedback':'A','exceptionfeedbackdesc':'已处理'}]}";

    private static Op op(Class<?> plugin, String key) {
        // Logs 100 and 101 both point at entry 11, and 101 is the newer of the two; 102 points at
        // entry 14 and already holds C; 103 points at entry 12.
        return Op.of("hrcs_msgcenter", key, plugin)
                .store("hrcs_msgcenter", RECORD)
                .store("hrcs_msgexceptionlog", "{'id':100,'msgcenterentry':11,'createtime':'2026-01-01 00:00:00'}",
                        "{'id':101,'msgcenterentry':11,'createtime':'2026-02-01 00:00:00'}",
                        "{'id':102,'msgcenterentry':14,'exceptionfeedback':'C','createtime':'2026-02-01 00:00:00'}",
                        "{'id':103,'msgcenterentry':12,'createtime':'2026-02-01 00:00:00'}")
                .records("{'id':1}").run();
    }

    @Test
    void ignoreGivesFeedbackBToOpenRowsAndFillsTheirNewestLog() {
        op(MsgCenterOp.class, "ignore");
        DynamicObjectCollection rows = Op.stored("hrcs_msgcenter", 1).getDynamicObjectCollection("entryentity");
        assertEquals("B", rows.get(0).getString("exceptionfeedback"));
        assertNull(rows.get(1).getString("exceptionfeedback"));
        assertNull(rows.get(2).getString("exceptionfeedback"));
        assertEquals("A", rows.get(3).getString("exceptionfeedback"));
        // Only the newest log of entry 11 takes the feedback, so the older log 100 stays empty.
        assertNull(Op.stored("hrcs_msgexceptionlog", 100).getString("exceptionfeedback"));
        assertEquals("B", Op.stored("hrcs_msgexceptionlog", 101).getString("exceptionfeedback"));
        assertEquals("C", Op.stored("hrcs_msgexceptionlog", 102).getString("exceptionfeedback"));
        assertNull(Op.stored("hrcs_msgexceptionlog", 103).getString("exceptionfeedback"));
    }

    @Test
    void saveWritesEntryFeedbackToLogsWithoutFeedback() {
        // Both plugin classes must give the same save result, so each one runs against its own
        // freshly built operation.
        for (Class<?> plugin : List.of(MsgCenterOp.class, MsgCenterSaveOp.class)) {
            Op op = Op.of("hrcs_msgcenter", "save", plugin)
                    .store("hrcs_msgexceptionlog", "{'id':100,'msgcenterentry':11,'createtime':'2026-01-01 00:00:00'}")
                    .records("{'id':1,'entryentity':[{'id':11,'exceptionfeedback':'A','exceptionfeedbackdesc':'已处理'}]}").run();
            assertEquals(List.of(1L), op.result.getSuccessPkIds());
            // Log 100 had no feedback, so it takes the entry row's description.
            assertEquals("已处理", Op.stored("hrcs_msgexceptionlog", 100).getString("exceptionfeedbackdesc"));
        }
    }
}
