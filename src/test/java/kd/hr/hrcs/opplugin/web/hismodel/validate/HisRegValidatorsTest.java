/*
 * Tests two validators over one seeded set: HisEntityRegValidator for entity registrations and
 * HisEventEntityRegValidator for event groups. Group 1 is app1's default group, and its event
 * entity hrpi_event holds a row for hrpi_person. Registration 11 (person in group 1) therefore has
 * data, while registration 10 (org in group 2) has none. The tests show that data blocks edits and
 * deletes of registrations and groups.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class HisRegValidatorsTest {
    /**
     * Person and org fragments in app1; FI, in app2, drives the same-app check.
     */
    private static final String PERSON = "{'id':'hrpi_person','name':'人员','bizappid':{'id':'app1'}}";
    private static final String ORG = "{'id':'hrpi_org','name':'组织','bizappid':{'id':'app1'}}";
    private static final String FI = "{'id':'fi_voucher','name':'凭证','bizappid':{'id':'app2'}}";

    /**
     * Seeds groups 1 and 2, one hrpi_event row for hrpi_person and registrations 10 and 11, then
     * runs the given validator for the form and key.
     */
    private static Op op(String form, String key, Class<?> validator, String... records) {
        return Op.of(form, key, validator)
                .store("hrcs_hisevententity", "{'id':1,'name':'默认组','number':'G1','bizapp':'app1','isdefault':true,"
                                + "'busevententity':" + PERSON + ",'evententity':{'id':'hrpi_event','bizappid':{'id':'app1'}},'hisevententity':" + ORG + "}",
                        "{'id':2,'name':'其他组','number':'G2','evententity':{'id':'hrpi_event2'}}")
                .store("hrpi_event", "{'id':1,'entitynumber':'hrpi_person'}")
                .store("hrcs_hisentityreg", "{'id':10,'entity':" + ORG + ",'evententity':{'id':2},'effectdataversion':'1'}",
                        "{'id':11,'entity':" + PERSON + ",'evententity':{'id':1},'effectdataversion':'1'}")
                .records(records).run();
    }

    private static List<String> reg(String key, String... records) {
        return op("hrcs_hisentityreg", key, HisEntityRegValidator.class, records).errors();
    }

    @Test
    void registerAHistoryEntity() {
        assertEquals(List.of(), reg("save", "{'entity':{'id':'hrpi_job','name':'职位','bizappid':{'id':'app1'}},'evententity':{'id':2}}"));
        // A record without an entity gets the required-field error.
        assertEquals(List.of("必填项不能为空"), reg("save", "{'evententity':{'id':1}}"));
        // hrpi_org is already registered as 10.
        assertEquals(List.of("已存在该实体的配置"), reg("save", "{'entity':" + ORG + ",'evententity':{'id':2}}"));
        // Registration 11 has data in group 1, so its data version cannot change; registration 10
        // in group 2 has none and may.
        assertEquals(List.of("该实体在该事务组中已存在数据，不允许修改实体、数据版本或事务组"), reg("save", "{'id':11,'effectdataversion':'2'}"));
        assertEquals(List.of(), reg("save", "{'id':10,'effectdataversion':'2'}"));
    }

    @Test
    void aNewRegistrationMayNotLeaveTheDefaultGroupThatHoldsItsData() {
        Op op = op("hrcs_hisentityreg", "save", HisEntityRegValidator.class, "{'entity':" + PERSON + ",'evententity':{'id':2}}");
        // hrpi_person is already registered, and its data lies in app1's default group 1, so a new
        // registration in group 2 raises both messages.
        assertEquals(List.of("已存在该实体的配置", "该实体已在所属应用的默认使用事务组中存在数据，不允许设置其他事务组"), op.errors());
    }

    @Test
    void deleteOfARegistrationWithDataInItsGroupIsRefused() {
        // Only registration 11 is refused; 10 passes both in the batch and alone.
        assertEquals(List.of("该实体在该事务组中已存在数据，不允许删除"), reg("delete", "{'id':11}", "{'id':10}"));
        assertEquals(List.of(), reg("delete", "{'id':10}"));
    }

    private static List<String> group(String key, String... records) {
        return op("hrcs_hisevententity", key, HisEventEntityRegValidator.class, records).errors();
    }

    @Test
    void registerAnEventGroup() {
        // hrpi_a and hrpi_b, and hrpi_c below, are in app1 and used by no group.
        String entities = ",'busevententity':{'id':'hrpi_a','bizappid':{'id':'app1'}},'evententity':{'id':'hrpi_b','bizappid':{'id':'app1'}}";
        assertEquals(List.of(), group("save", "{'name':'新组','number':'G3'" + entities + ",'hisevententity':{'id':'hrpi_c','bizappid':{'id':'app1'}}}"));
        // A group without a number gets the required-field error.
        assertEquals(List.of("必填项不能为空"), group("save", "{'name':'新组'" + entities + "}"));
        // fi_voucher and fi_x are in app2 while org is in app1, and org is already the
        // hisevententity of default group 1.
        assertEquals(List.of("事务实体、业务事务关系实体、历史版本事务关系实体中所选实体必须属于同一应用", "实体“组织”已被事务组“默认组”使用"),
                group("save", "{'name':'新组','number':'G3','busevententity':" + FI + ",'evententity':" + FI.replace("fi_voucher", "fi_x")
                        + ",'hisevententity':" + ORG + "}"));
        // Group 1 holds data, so its hisevententity may not change.
        assertEquals(List.of("该事务组中已存在数据，不允许修改"), group("save", "{'id':1,'hisevententity':{'id':'hrpi_c','name':'C','bizappid':{'id':'app1'}}}"));
    }

    @Test
    void deleteOfAReferencedGroupWithDataIsRefused() {
        // Group 1 is referenced by registration 11 and holds data, so delete reports both reasons.
        assertEquals(List.of("事务组“默认组”已被历史实体注册引用，不允许删除", "该事务组中已存在数据，不允许删除"), group("delete", "{'id':1}"));
    }
}
