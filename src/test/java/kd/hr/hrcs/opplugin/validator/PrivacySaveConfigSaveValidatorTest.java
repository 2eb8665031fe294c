/*
 * Saves one hrcs_privacysave record whose rows all point at hrpi_person, with a design listing
 * phone, email and person, and checks the validator's errors.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class PrivacySaveConfigSaveValidatorTest {
    /**
     * The two %s slots take the privacy field and then the person field.
     */
    private static final String ROW = "{'bizappid':{'id':'app1'},'entity':{'id':'hrpi_person','number':'hrpi_person','name':{'zh_CN':'人员'}},"
            + "'table':'t_person','privacyfield':'%s','personfield':'%s'}";

    private static List<String> save(String... rows) {
        return Op.of("hrcs_privacysave", "save", PrivacySaveConfigSaveValidator.class)
                .design("hrpi_person", "{'name':'人员','fields':{'phone':'电话','email':'邮箱','person':'人员'}}")
                .records("{'entityentry':[" + String.join(",", rows) + "]}").run().errors();
    }

    @Test
    void fieldsMustExistOnTheEntityAndRowsMustNotRepeat() {
        assertEquals(List.of(), save(String.format(ROW, "phone", "person"), String.format(ROW, "email", "person")));
        // Row 2 names the unknown field who, and rows 1 and 3 repeat phone with person; the repeat
        // is reported as one error naming both rows.
        assertEquals(List.of("第2行的与人关联字段/标识错误！实体“人员”不存在该字段“who”。", "第[1, 3]行字段重复。"),
                save(String.format(ROW, "phone", "person"), String.format(ROW, "email", "who"), String.format(ROW, "phone", "person")));
    }
}
