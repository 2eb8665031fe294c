/*
 * Checks LabelStrategyValidator against label object 1, whose conditions are p.age and p.sex, with
 * the filterValue option set or left out. It then confirms that the scene edit and activity
 * instance validators accept an empty record.
 */
package kd.hr.hrcs.opplugin.validator.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;
import kd.hr.hrcs.opplugin.validator.activity.ActivityInsSaveValidator;

class LabelStrategyAndSceneValidatorsTest {
    private static final String CHANGED = "能力配置圈定维度已更改，请重新选择打标对象再保存";

    /**
     * Each call stores label object 1 again, and key picks the operation, such as save or enable.
     */
    private static List<String> strategy(String key, String filterValue, String record) {
        Op op = Op.of("hrcs_lblstrategy", key, LabelStrategyValidator.class)
                .store("hrcs_labelobject", "{'id':1,'conditionentryentity':[{'ruleentitynumberalias':'p','rulefieldnumber':'age'},"
                        + "{'ruleentitynumberalias':'p','rulefieldnumber':'sex'}]}").records(record);
        // A null filterValue leaves the option unset, which covers the case with no filter.
        return (filterValue == null ? op : op.option("filterValue", filterValue)).run().errors();
    }

    @Test
    void aRuleStrategyMustKeepTheLabelObjectsDimensions() {
        String record = "{'worktype':'0','labelobject':{'id':1}}";
        assertEquals(List.of(), strategy("save", "{'p.age':1,'p.sex':2}", record));
        assertEquals(List.of(), strategy("save", null, record));
        // p.dept replaces p.sex, so the dimensions no longer match and one error results.
        assertEquals(List.of(CHANGED), strategy("save", "{'p.age':1,'p.dept':2}", record));
        // Dropping p.sex gives the same message twice for one record.
        assertEquals(List.of(CHANGED, CHANGED), strategy("save", "{'p.age':1}", record));
    }

    @Test
    void enableRefusesADisabledLabelOrLabelObject() {
        // The label with enable 0 and the label object with publishstatus 0 are both named in one
        // message.
        assertEquals(List.of("此打标策略关联的“司龄”标签、“员工”打标对象已被禁用，不允许启用此策略。"), strategy("enable", null,
                "{'label':{'id':3,'name':'司龄','enable':'0'},'labelobject':{'id':1,'name':'员工','publishstatus':'0'}}"));
        assertEquals(List.of(), strategy("enable", null, "{'label':{'id':3,'enable':'1'},'labelobject':{'id':1,'publishstatus':'1'}}"));
    }

    @Test
    void labelSceneEditAndActivityInstanceAcceptEveryRecord() {
        assertEquals(List.of(), Op.of("hrcs_lblscene", "save", LabelSceneEditValidator.class).records("{}").run().errors());
        assertEquals(List.of(), Op.of("hrcs_activityins", "save", ActivityInsSaveValidator.class).records("{}").run().errors());
    }
}
