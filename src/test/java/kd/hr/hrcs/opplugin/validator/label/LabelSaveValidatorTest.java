/*
 * Drives LabelSaveValidator through label(), which sets dataListSize to 1 and stores app hrcs, and
 * fact(), which builds a label of type 1 with objects 1 and 2 in its range. The expression and
 * service options are keyed by value row index and then object id, so '0' then '1' means row 1,
 * object 1.
 */
package kd.hr.hrcs.opplugin.validator.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class LabelSaveValidatorTest {
    private static final String RANGE = "'entryentityrange':[{'labelobject':{'id':1,'name':'员工'}},{'labelobject':{'id':2,'name':'组织'}}]";

    /**
     * The validator checks as many value rows as dataListSize gives, so setting it to 2 with one
     * row makes row 2 count as empty.
     */
    private static Op label(String key, String... records) {
        return Op.of("hrcs_label", key, LabelSaveValidator.class).option("dataListSize", "1")
                .store("bos_devportal_bizapp", "{'id':'app1','number':'hrcs'}").records(records);
    }

    private static String fact(String configType, String values) {
        return "{'type':'1','configtype':'" + configType + "'," + RANGE + ",'entryentitylabelvalue':[" + values + "]}";
    }

    @Test
    void aFactLabelWithAnExpressionForEachObjectPasses() {
        assertEquals(List.of(), label("save", fact("1", "{'labelvalue':'A'}"))
                .option("expression", "{'0':{'1':{'f':1},'2':{'f':2}}}").run().errors());
        assertEquals(List.of(), label("submit", "{'type':'2','entryentitylabelvalue':[]}").run().errors());
    }

    @Test
    void duplicateLabelObjectsStopTheOtherChecksOfThatLabelOnly() {
        // The first label has object 1 twice, so it gets only that error; the second label still
        // reports its empty value range.
        assertEquals(List.of("存在重复的打标对象", "请填写“标签值域”。"), label("save",
                "{'type':'2','entryentityrange':[{'labelobject':{'id':1}},{'labelobject':{'id':1}}]}", "{'type':'2','entryentitylabelvalue':[]}")
                .run().errors());
    }

    @Test
    void factLabelsNeedValueRowsAndARuleForEachObject() {
        assertEquals(List.of("请填写“标签值域”第2行：“标签值规则名称”。", "请填写“标签值域”第2行：“标签值规则释义”。",
                        "请配置“标签值域”第1行：“组织”对象的“标签值规则”。", "请配置“标签值域”第2行：“员工”、“组织”对象的“标签值规则”。"),
                label("save", fact("1", "{'labelvalue':'A'}")).option("dataListSize", "2")
                        .option("expression", "{'0':{'1':{'f':1}}}").run().errors());
        assertEquals(List.of("请填写“标签值域”。"), label("save", "{'type':'2','entryentitylabelvalue':[]}").run().errors());
        // Without label() no dataListSize is set, yet an empty value list still gives the range
        // error.
        assertEquals(List.of("请填写“标签值域”。"), Op.of("hrcs_label", "save", LabelSaveValidator.class).records(fact("1", "")).run().errors());
    }

    @Test
    void serviceClassesNeedTheFormatAndAKnownApp() {
        assertEquals(List.of(), label("save", fact("2", "{'labelvalue':'A'}"))
                .option("service", "{'0':{'1':'hrcs.label.AgeService','2':'hrcs.label.OrgService'}}").run().errors());
        // A non-ASCII character in object 1's class fails the format check, while object 2's valid
        // class is not reported.
        assertEquals(List.of("“标签值域”第1行：“员工”对象的标签值规则服务类格式错误，仅支持输入英文、数字、“_”或“.”"),
                label("save", fact("2", "{'labelvalue':'A'}"))
                        .option("service", "{'0':{'1':'hrcs.年龄','2':'hrcs.OrgService'}}").run().errors());
        // fi is not a stored app and NoDot has no app prefix, so both objects are named in one
        // message, object 2 first.
        assertEquals(List.of("“标签值域”第1行：“组织”、“员工”对象的标签值规则服务类错误，请按规范“服务类所属应用编码.服务类名”填写。"),
                label("save", fact("2", "{'labelvalue':'A'}"))
                        .option("service", "{'0':{'1':'fi.AgeService','2':'NoDot'}}").run().errors());
    }
}
