/*
 * Tests three retention-config plugins. Save refuses a role's config when another config of that
 * role already covers a chosen app. Enable and disable refuse rows that are already in the target
 * state. A data-role save reshapes that role's config entries to match its sort rows.
 */
package kd.hr.hrcs.opplugin.web.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.hr.hrcs.opplugin.Op;

class RetentionConfigOpsTest {
    private static final String APP1 = "{'fbasedataid':{'id':'app1','name':'核心人力'}}";
    private static final String APP2 = "{'fbasedataid':{'id':'app2','name':'薪酬'}}";

    private static Op save(String record) {
        return Op.of("hrcs_retentionconfig", "save", RetentionConfigSaveOp.class)
                .store("hrcs_retentionconfig", "{'id':5,'role':{'id':1,'name':'员工'},'bizappid':[" + APP1 + "," + APP2 + "]}",
                        "{'id':6,'role':{'id':2,'name':'候选人'},'bizappid':[" + APP2 + "]}")
                .records(record).run();
    }

    @Test
    void saveIsCancelledWhenAnotherConfigOfTheRoleCoversAChosenApp() {
        Op op = save("{'id':7,'role':{'id':1,'name':'员工'},'bizappid':[" + APP1 + "]}");
        // Config 7 asks for app1 under role 1, which config 5 already holds, so the save is
        // cancelled with a message naming the app and role, and nothing is stored.
        assertEquals("应用“核心人力”已经维护了数据主体“员工”的留存期数据，请重新选择", op.result.getMessage());
        assertNull(Op.stored("hrcs_retentionconfig", 7));
        // Role 3 has no config yet, so app2 is free, and configs 5, 6 and 7 remain.
        assertNull(save("{'id':7,'role':{'id':3,'name':'外包'},'bizappid':[" + APP2 + "]}").result.getMessage());
        assertEquals(3, Op.stored("hrcs_retentionconfig").length);
    }

    private static List<String> enable(String key, String... records) {
        return Op.of("hrcs_retentionconfig", key, RetentionConfigEnableOp.class)
                .store("hrcs_retentionconfig", "{'id':5,'role':{'id':1,'number':'R1'},'enable':'1'}",
                        "{'id':6,'role':{'id':2,'number':'R2'},'enable':'0'}")
                .records(records).run().errors();
    }

    @Test
    void enableAndDisableRefuseRowsAlreadyInThatState() {
        assertEquals(List.of("数据已为启用状态。"), enable("enable", "{'id':5}"));
        // Config 6 is already disabled and is refused under its role number, while config 5 is
        // disabled.
        assertEquals(List.of("R2： 数据已为禁用状态。"), enable("disable", "{'id':5}", "{'id':6}"));
        assertEquals("0", Op.stored("hrcs_retentionconfig", 5).getString("enable"));
    }

    @Test
    void dataRoleSaveBringsTheRolesRetentionConfigsInLineWithItsSorts() {
        // Role 1 keeps sorts 11 and 13. Config 5 should lose its sort-12 row, gain a row for 13
        // and keep period 3 on sort 11. Config 6 already matches, so it is not written.
        Op.of("hrcs_datarole", "save", DataRoleConfigSaveOp.class)
                .store("hrcs_retentionconfig", "{'id':5,'role':{'id':1},'entryentity':[{'id':51,'rolesort':{'id':11},'retentionperiod':3},"
                                + "{'id':52,'rolesort':{'id':12},'retentionperiod':5}]}",
                        "{'id':6,'role':{'id':1},'entryentity':[{'id':61,'rolesort':{'id':11}},{'id':62,'rolesort':{'id':13}}]}")
                .records("{'id':1,'entryentity':[{'id':11},{'id':13}]}").run();
        assertEquals(List.of(11L, 13L), Stream.of(Op.stored("hrcs_retentionconfig", 5).getDynamicObjectCollection("entryentity").toArray())
                .map(row -> ((kd.bos.dataentity.entity.DynamicObject) row).getLong("rolesort.id")).collect(Collectors.toList()));
        assertEquals(3, Op.stored("hrcs_retentionconfig", 5).getDynamicObjectCollection("entryentity").get(0).getInt("retentionperiod"));
        assertFalse(MemoryStore.changed().contains("hrcs_retentionconfig#6"));
    }
}
