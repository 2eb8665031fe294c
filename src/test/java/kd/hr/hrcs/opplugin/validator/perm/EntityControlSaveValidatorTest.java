/*
 * Drives the entity-control save validator in import mode against a seeded set of data. The set
 * holds a person design with the non-database field tmp, entity objects with their model types,
 * dimension D1 enabled and D2 disabled, a stored control entry 501 on name, and a business-unit
 * function 7 for the person entity. A passing import is expected to leave its sync data in
 * operation variables. A failing record gathers one line per problem into a single message.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class EntityControlSaveValidatorTest {
    /**
     * The entitytype fragment shared by the records; its bizappid app1 supplies the "#app1" part
     * of the key in syncMustDims.
     */
    private static final String PERSON = "'entitytype':{'id':'hrpi_person','number':'hrpi_person','bizappid':{'id':'app1'}}";

    private static Op importSave(String importType, String... records) {
        return Op.of("hrcs_entityctrl", "save", EntityControlSaveValidator.class).option("importtype", importType)
                .design("hrpi_person", "{'name':'人员','fields':{'name':'姓名','org':'组织','tmp':'临时'},'nodb':['tmp']}")
                .store("bos_entityobject", "{'id':'hrpi_person','number':'hrpi_person','modeltype':'BaseFormModel'}",
                        "{'id':'hrcs_dynaform','number':'hrcs_dynaform','modeltype':'DynamicFormModel'}")
                .store("hrcs_dimension", "{'id':1,'number':'D1','enable':'1'}", "{'id':2,'number':'D2','enable':'0'}")
                .store("hrcs_entityctrl", "{'id':50,'entitytype':{'id':'hrpi_person'},'entryentity':[{'id':501,'propkey':'name','dimension':{'id':1,'number':'D1'},'ismust':true}]}")
                .store("hrcs_entitybucafunc", "{'id':1,'entitytype':'hrpi_person','bucafunc':{'id':7}}")
                .records(records).run();
    }

    /**
     * Builds one entry row. The dim argument fills both the dimension id and its number "D<dim>",
     * so dim 2 points at the disabled D2.
     */
    private static String row(long id, long dim, String propKey, String authRange, boolean must) {
        return String.format("{'id':%d,'dimension':{'id':%d,'number':'D%d'},'propkey':'%s','authrange':'%s','ismust':%b}", id, dim, dim, propKey, authRange, must);
    }

    @Test
    void aPassingImportPublishesTheEntitiesToSync() {
        Op op = importSave("update", "{" + PERSON + ",'entryentity':[" + row(0, 1, "org", "1", true) + "," + row(0, 1, "tmp", "2", false) + "]}");
        assertEquals(List.of(), op.errors());
        assertEquals("[\"hrpi_person\"]", op.option.getVariableValue("entityIds"));
        // Both rows use dimension 1, so org and tmp are grouped under key 1 and then under
        // "hrpi_person#app1", while syncUnMustDims stays an empty map.
        assertEquals("{1:{\"hrpi_person#app1\":[\"org\",\"tmp\"]}}", op.option.getVariableValue("syncMustDims"));
        assertEquals("{}", op.option.getVariableValue("syncUnMustDims"));
        // The value 7 is the bucafunc of the stored hrcs_entitybucafunc row for hrpi_person.
        assertEquals("{\"hrpi_person\":7}", op.option.getVariableValue("entityBuCaMap"));
    }

    @Test
    void eachWrongRowAddsALineToTheRecordsOneMessage() {
        Op op = importSave("new", "{" + PERSON + ",'entryentity':[" + row(0, 2, "xx", "1", false) + "," + row(0, 1, "name", "1", false)
                + "," + row(0, 1, "tmp", "1", false) + "," + row(501, 1, "org", "1", false) + "]}");
        // Four rows give five lines, in row order. The D2 row reports both the disabled dimension
        // and the unknown field xx. Then name duplicates stored entry 501, tmp is a no-database
        // field with authrange 1, and id 501 may not be updated.
        assertEquals(List.of("【hrpi_person】维度编码“D2”已经禁用，不允许导入\n字段不存在：字段=xx\n存在重复的业务对象字段“name”，请检查\n"
                + "字段“tmp”的【控权范围】须设置为“基础资料选择范围”\n不允许更新内码“501”的字段。如需更改，请在系统删除记录后再更新。\n"), op.errors());
        // A record with errors publishes no entity, so entityIds is an empty array.
        assertEquals("[]", op.option.getVariableValue("entityIds"));
    }

    @Test
    void dynamicFormModelsTakeTheirFieldsFromTheDynamicFormControl() {
        Op op = importSave("update", "{'entitytype':{'id':'hrcs_dynaform','number':'hrcs_dynaform','bizappid':{'id':'app1'}},'entryentity':[]}");
        // hrcs_dynaform has model type DynamicFormModel, and no dynamic-form control rows are
        // stored, so no configurable properties are found.
        assertEquals(List.of("无可配置的属性，请在动态表单控权配置中维护相关数据。"), op.errors());
    }
}
