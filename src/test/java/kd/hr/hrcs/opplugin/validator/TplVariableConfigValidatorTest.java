/*
 * Runs TplVariableConfigValidator on save and deleteentity, checking the messages, the success ids
 * and that a refused record is not stored.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class TplVariableConfigValidatorTest {

    @Test
    void saveRequiresRelationRowsWithBothFieldNames() {
        // Config 1 fails because its row 2 lacks parentfieldname, and config 2 fails for having no
        // relation rows.
        Op op = Op.of("hrcs_tplvariableconfig", "save", TplVariableConfigValidator.class)
                .records("{'id':1,'entryentity':[{'seq':1,'parentfieldname':'person','sonfieldname':'id'},{'seq':2,'sonfieldname':'id'}]}",
                        "{'id':2,'entryentity':[]}").run();
        assertEquals(List.of("请填写“父实体字段”：“实体关联关系设置”第2行。", "请设置实体关联关系。"), op.errors());
        // Config 1 was refused, so it must not be found in the store after the run.
        assertNull(Op.stored("hrcs_tplvariableconfig", 1));
    }

    @Test
    void deleteEntityIsRefusedWhileAVariableUsesTheConfigOrOneOfItsChildren() {
        // Config 1 is refused because its child config 2, the edu entry of hrpi_person, is used by
        // variables 10 and 11. The message names the entry by its design names and lists both
        // variables.
        Op op = Op.of("hrcs_tplvariableconfig", "deleteentity", TplVariableConfigValidator.class)
                .design("hrpi_person", "{'name':'人员','entries':{'edu':{'name':'教育经历','fields':{'school':'学校'}}}}")
                .store("hrcs_tplvariableconfig", "{'id':1,'isentry':'0','sonentity':{'id':'hrpi_person','name':{'zh_CN':'人员'}}}",
                        "{'id':2,'isentry':'1','entrynumber':'hrpi_person.edu','parent':1}",
                        "{'id':3,'isentry':'0','sonentity':{'id':'hrpi_org','name':{'zh_CN':'组织'}}}")
                .store("hrcs_commonvariable", "{'id':10,'relateentityid':2,'name':{'zh_CN':'学校'}}",
                        "{'id':11,'relateentityid':2,'name':{'zh_CN':'学历'}}")
                .records("{'id':1}", "{'id':3}").run();
        assertEquals(List.of("人员.教育经历：常用变量“学校”、“学历”的取值规则中使用了此对象，不允许删除。"), op.errors());
        // Config 3 has no child and no variable, so its id is the only success.
        assertEquals(List.of(3L), op.result.getSuccessPkIds());
    }
}
