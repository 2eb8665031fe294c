/*
 * Tests the common-variable save and delete operations against stored variables. Save refuses a
 * name text that another variable of the same main entity already uses in the same language.
 * Delete refuses variables that a keyword mapping ties to a contract template and still deletes
 * the rest of the batch.
 */
package kd.hr.hrcs.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class CommonVariableOpTest {
    /**
     * Variable 1 under hrpi_person has texts in three languages; its en_US text No is the one the
     * first save collides with.
     */
    private static final String STORED = "{'id':1,'mainentity':'hrpi_person','name':{'zh_CN':'工号','en_US':'No','GLang':'x'}}";

    private static Op save(String record) {
        return Op.of("hrcs_commonvariable", "save", CommonVariableSaveOp.class).option("saveParam", "hrpi_person")
                .store("hrcs_commonvariable", STORED, "{'id':2,'mainentity':'hrpi_org','name':{'zh_CN':'姓名'}}")
                .records(record).run();
    }

    @Test
    void saveRefusesANameThatAnotherVariableHasInTheSameLanguage() {
        Op op = save("{'id':3,'mainentity':'hrpi_person','name':{'zh_CN':'部门','en_US':'No','GLang':'x'}}");
        // zh_CN 部门 is new, but en_US No matches variable 1 under the same main entity, so the
        // record is refused and variable 3 is never stored.
        assertEquals(List.of("“变量名称” 值 English No” 已存在，请输入其他值。"), op.errors());
        assertNull(Op.stored("hrcs_commonvariable", 3));
    }

    @Test
    void saveAcceptsTheSameTextInAnotherLanguageOrUnderAnotherMainEntity() {
        // No is used here only as a zh_CN text, and 姓名 is stored only by variable 2 under
        // hrpi_org, so neither collides.
        Op op = save("{'id':3,'mainentity':'hrpi_person','name':{'zh_CN':'No','en_US':'姓名'}}");
        assertEquals(List.of(), op.errors());
        assertNotNull(Op.stored("hrcs_commonvariable", 3));
    }

    @Test
    void deleteRefusesAVariableThatATemplateMappingUsesAndDeletesTheOthers() {
        Op op = Op.of("hrcs_commonvariable", "delete", CommonVariableDeleteOp.class).option("deleteParam", "hrcs_contracttpl")
                .store("hrcs_commonvariable", STORED, "{'id':2,'mainentity':'hrpi_person','name':{'zh_CN':'姓名'}}")
                .store("hrcs_keywordmapping", "{'id':10,'contempid':100,'entryentity':[{'id':11},{'id':12,'variableid':{'id':1}}]}")
                .store("hrcs_contracttpl", "{'id':7,'vid':100,'name':{'zh_CN':'劳动合同'}}")
                .records("{'id':1}", "{'id':2}").run();
        // Entry 12 of mapping 10 uses variable 1. The mapping's contempid 100 equals the vid of
        // template 7, whose name appears in the message. Variable 1 is kept and variable 2 is
        // deleted.
        assertEquals(List.of("工号：已被合同模板”劳动合同”设置了取值关系，不允许删除"), op.errors());
        assertNotNull(Op.stored("hrcs_commonvariable", 1));
        assertNull(Op.stored("hrcs_commonvariable", 2));
    }
}
