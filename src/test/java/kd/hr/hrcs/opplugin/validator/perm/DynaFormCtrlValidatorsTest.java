/*
 * Tests the dynamic-form control validators. On save, each entry row's property key and its
 * business-unit function are checked. On delete, preset forms and forms still referenced are
 * refused, and the test then reads the store to see which rows were removed.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class DynaFormCtrlValidatorsTest {

    /**
     * Wraps the given rows in the entryentity array of one hrcs_dynaformctrl record, runs the save
     * validator on it and returns the error messages.
     */
    private static List<String> save(String rows) {
        return Op.of("hrcs_dynaformctrl", "save", DynaFormCtrlSaveValidator.class).records("{'entryentity':[" + rows + "]}").run().errors();
    }

    @Test
    void saveChecksKeysSegmentsAndBusinessUnitFunctions() {
        assertEquals(List.of(), save("{'seq':1,'propkey':'org.name_x','propname':'组织','bdtype':{'id':'bos_org'},'bucafunc':{'id':1}}"));
        assertEquals(List.of("不能输入中文、下划线及”.“之外的特殊字符"), save("{'seq':1,'propkey':'组织','propname':'组织'}"));
        // Row 1 fails twice. Its four dot-separated segments exceed the two-level limit, and as a
        // bos_org row without bucafunc it joins row 3 in one combined message listing 1,3. Row 2
        // has no bdtype and raises neither error.
        assertEquals(List.of("只能关联两层基础资料属性", "第1,3行的基础资料类型为业务单元，请选择对应职能。"),
                save("{'seq':1,'propkey':'a.b.c.d','propname':'x','bdtype':{'id':'bos_org'}},{'seq':2,'propkey':'b'},"
                        + "{'seq':3,'propkey':'c','propname':'y','bdtype':{'id':'bos_org'}}"));
    }

    @Test
    void deleteRefusesPresetAndReferencedForms() {
        Op op = Op.of("hrcs_dynaformctrl", "delete", DynamicFormCtrlDelValidator.class)
                .store("hrcs_dynaformctrl", "{'id':1,'entitytype':{'id':'f1','name':{'zh_CN':'表单一'}},'entryentity':[{'issyspreset':true}]}",
                        "{'id':2,'entitytype':{'id':'f2','name':{'zh_CN':'表单二'}},'entryentity':[{'issyspreset':false}]}",
                        "{'id':3,'entitytype':{'id':'f3','name':{'zh_CN':'表单三'}},'entryentity':[]}")
                .store("hrcs_entityctrl", "{'id':9,'entitytype':{'id':'f2'}}")
                .records("{'id':1}", "{'id':2}", "{'id':3}").run();
        assertEquals(List.of("表单一为预置数据,无法删除。", "表单二存在引用，不允许删除。"), op.errors());
        // Record 1 has a preset entry and record 2's form f2 is referenced by entity control 9, so
        // both are refused. Only record 3, whose entry list is empty, is deleted, which leaves two
        // of the three stored rows.
        assertEquals(2, Op.stored("hrcs_dynaformctrl").length);
    }
}
