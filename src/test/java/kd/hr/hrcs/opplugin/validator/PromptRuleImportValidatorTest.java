/*
 * Builds one fixture for PromptRuleImportValidator. It has form f1 of hrpi_person with extension
 * f1ext holding btnok and name, an enabled prompt 1 bound to the object, a disabled prompt 2 in
 * app2, and a stored rule 9 on control name. Each case changes only the alias and the imported
 * rules.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class PromptRuleImportValidatorTest {
    private static final String BIZ = "'businessobject':{'id':'hrpi_person','number':'hrpi_person','dentityid':'f1','name':{'zh_CN':'人员'}}";

    private static List<String> importRules(String alias, String... records) {
        // The alias is the only design value that varies; the empty alias case expects the
        // unsupported-page error.
        return Op.of("hrcs_promptrule", "save", PromptRuleImportValidator.class)
                .design("f1ext", "{'name':'人员扩展','controls':['btnok','name']}")
                .design("hrpi_person", "{'name':'人员','alias':'" + alias + "'}")
                .store("bos_devportal_bizcloud", "{'id':'c1'}")
                .store("bos_devportal_bizapp", "{'id':'app1','bizcloud':{'id':'c1'}}")
                .store("bos_formmeta", "{'id':'f1','bizappid':{'id':'app1'}}", "{'id':'f1ext','parentid':'f1'}")
                .store("hrcs_prompt", "{'id':1,'name':{'zh_CN':'提示一'},'enable':'1','cloud':{'id':'c1'},'app':{'id':'app1'},'businessobject':{'id':'hrpi_person'}}",
                        "{'id':2,'name':{'zh_CN':'提示二'},'enable':'0','cloud':{'id':'c1'},'app':{'id':'app2'}}")
                .store("hrcs_promptrule", "{'id':9,'businessobject':{'id':'hrpi_person'},'controlnumber':'name'}")
                .records(records).run().errors();
    }

    /**
     * Builds a rule with one entry row that links the given prompt and carries an empty filterRow
     * rule.
     */
    private static String rule(long id, String control, long prompt) {
        return "{'id':" + id + "," + BIZ + ",'controlnumber':'" + control + "','entryentity':[{'entryprompt':{'id':" + prompt
                + "},'entryrule':'{\"filterRow\":[]}'}]}";
    }

    @Test
    void aRuleForAnExtensionControlWithAnEnabledPromptPasses() {
        assertEquals(List.of(), importRules("t_person", rule(10, "btnok", 1)));
    }

    @Test
    void controlsPromptsDuplicatesAndAliasAreChecked() {
        // btncancel is not among f1ext's controls, and the empty alias adds the page error.
        assertEquals(List.of("人员 业务对象中不存在 btncancel 控件", "当前页面不支持设置规则"), importRules("", rule(10, "btncancel", 1)));
        // Prompt 2 is disabled and sits in app2 with no business object, so it gets both prompt
        // errors.
        assertEquals(List.of("提示语未启用", "提示二 提示语不能关联当前业务对象"), importRules("t_person", rule(10, "btnok", 2)));
        // Rule 10 repeats stored rule 9's control name, and rules 11 and 12 share btnok. Two
        // identical duplicate errors are expected.
        assertEquals(List.of("重复数据，提示语关联控件存在多条记录", "重复数据，提示语关联控件存在多条记录"),
                importRules("t_person", rule(10, "name", 1), rule(11, "btnok", 1), rule(12, "btnok", 1)));
    }
}
