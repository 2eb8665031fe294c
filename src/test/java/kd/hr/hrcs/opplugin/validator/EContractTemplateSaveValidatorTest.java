/*
 * Checks EContractTemplateSaveValidator by saving one template at a time, built from the PERSON
 * and ENTERPRISE field fragments, and compares the full ordered error list.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class EContractTemplateSaveValidatorTest {
    /**
     * Person-side sign fields with corporateseal false; the single-sign case flips that value to
     * true.
     */
    private static final String PERSON = ",'keyworddouble':'乙方','offsetxdouble':0,'offsetydouble':0,'signidea':'1','corporateseal':false";
    private static final String ENTERPRISE = ",'sealtypeid':{'id':1},'sealway':'1','keyword':'甲方','offsetx':0,'offsety':0";

    private static List<String> save(String record) {
        return Op.of("hrcs_econtracttpl", "save", EContractTemplateSaveValidator.class).records(record).run().errors();
    }

    @Test
    void acceptsACompleteDoubleSignTemplate() {
        assertEquals(List.of(), save("{'number':'T1','name':{'zh_CN':'模板'},'signtype':'3'" + PERSON + ENTERPRISE + "}"));
    }

    @Test
    void eachSignTypeRequiresItsOwnSide() {
        // Sign type 2 with only person fields and no number or name. The number and name errors
        // come first, then one error for each missing enterprise field.
        assertEquals(List.of("请填写编码值", "请填写名称值", "请选择企业印章类型", "请选择企业印章加盖方式", "请选择企业签署位置",
                        "请填写甲方签署坐标偏移量-X轴", "请填写甲方签署坐标偏移量-Y轴"),
                save("{'signtype':'2'" + PERSON + "}"));
        assertEquals(List.of("请填写法人章签章位置"),
                save("{'number':'T1','name':{'zh_CN':'模板'},'signtype':'1'" + PERSON.replace("false", "true") + "}"));
        // Type 3 with enterprise fields but no person ones reports each missing person field.
        assertEquals(List.of("请选择个人签署位置", "请填写乙方签署坐标偏移量-X轴", "请填写乙方签署坐标偏移量-Y轴", "请选择个人签署意愿方式"),
                save("{'number':'T1','name':{'zh_CN':'模板'},'signtype':'3','corporateseal':false" + ENTERPRISE + "}"));
    }
}
