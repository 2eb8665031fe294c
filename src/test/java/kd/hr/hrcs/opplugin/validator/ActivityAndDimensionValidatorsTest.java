/*
 * Runs the activity and dimension save validators over mixed batches and checks the exact error
 * messages in order, plus how many records still succeed.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;
import kd.hr.hrcs.opplugin.validator.activity.ActivitySaveValidator;

class ActivityAndDimensionValidatorsTest {

    @Test
    void activitySaveRequiresABusinessObjectForItsTypeAndRefusesPresets() {
        // Only record one fails, on two rules: its activity type needs a business object it lacks,
        // and it is a preset. Records two and three pass, which gives two success ids.
        Op op = Op.of("hrcs_activity", "save", ActivitySaveValidator.class)
                .records("{'activitytype':{'number':'1010_S','name':'审批'},'issyspreset':true}",
                        "{'activitytype':{'number':'1010_S','name':'审批'},'bizobj':{'id':'f1'}}",
                        "{'activitytype':{'number':'1020_S','name':'通知'}}").run();
        assertEquals(List.of("活动类型为“审批”,则“业务对象”为必填，请检查数据。", "系统预置活动不允许修改。"), op.errors());
        assertEquals(2, op.result.getSuccessPkIds().size());
    }

    @Test
    void anEnumDimensionNeedsCompleteRows() {
        Op op = Op.of("hrcs_dimension", "save", DimensionSaveValidator.class)
                .records("{'showtype':'enum','entry':[]}",
                        "{'showtype':'enum','entry':[{'value':'1','displayvalue':{'zh_CN':'是'},'entryindex':1},{'value':'','displayvalue':{'zh_CN':''}}]}",
                        "{'showtype':'text'}").run();
        // Record one fails for its empty enum entry. Record two reports row 2's missing value,
        // display value and order in turn, and the text record adds no error.
        assertEquals(List.of("请填写维度枚举值", "第2行维度值不能为空 ", "第2行维度显示值不能为空 ", "第2行顺序不能为空 "), op.errors());
    }
}
