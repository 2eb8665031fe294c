/*
 * Tests the history-entity dependency validator. The record itself is empty; the edited groups
 * arrive through the saveData option. Each group is checked for a ring within itself, a ring with
 * the other edited groups, and a ring or condition conflict with saved dependency 7, whose group
 * R1 orders a before b under the condition x to z.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class HisEntityDependentValidatorTest {

    private static String entity(String number) {
        // Builds an entity entry whose id and number are the given text and whose name is its
        // upper-case form, so "a" matches the stored entity A.
        return "{'entity':'" + number + "','entityNum':'" + number + "','entityName':'" + number.toUpperCase() + "'}";
    }

    private static String group(int row, String... entities) {
        StringBuilder list = new StringBuilder();
        for (String e : entities) {
            // Plain names are expanded through entity(), while text starting with "{" is used as
            // ready-made entity JSON; entries are comma-joined.
            list.append(list.length() == 0 ? "" : ",").append(e.startsWith("{") ? e : entity(e));
        }
        return "{'row':'" + row + "','edEntityList':[" + list + "]}";
    }

    private static List<String> save(String... groups) {
        Op op = Op.of("hrcs_hisentitydependent", "save", HisEntityDependentValidator.class)
                .store("hrcs_hisedentity", "{'id':1,'ed':{'id':7,'name':'已存依赖'},'row':'1','seq':1,'entity':{'id':'a','number':'a','name':'A'}}",
                        "{'id':2,'ed':{'id':7,'name':'已存依赖'},'row':'1','seq':2,'entity':{'id':'b','number':'b','name':'B'}}")
                .store("hrcs_hisedentityrel", "{'id':3,'ed':{'id':7},'row':'1','leftentity':{'id':'a'},'rightentity':{'id':'b'},"
                        + "'entryentity':[{'leftprop':'x','rightprop':'z'}]}")
                .records("{}");
        // With no groups the option is not set at all, which gives the "please configure" error.
        return (groups.length == 0 ? op : op.option("saveData", "[" + String.join(",", groups) + "]")).run().errors();
    }

    @Test
    void dependenciesWithoutRingsOrConflictsPass() {
        assertEquals(List.of(), save(group(1, "c", "d"), group(2, "d", "e")));
        assertEquals(List.of("请配置实体依赖关系。"), save());
    }

    @Test
    void ringsWithinAGroupBetweenEditedGroupsAndAgainstSavedSetsAreRefused() {
        // c, d, c leads back to c within group 1.
        assertEquals(List.of("R1组实体依赖关系成环，请修改。"), save(group(1, "c", "d", "c")));
        // Group 1 orders c before d and group 2 orders d before c, so the two edited groups form a
        // ring.
        assertEquals(List.of("R1组与R2组实体依赖关系成环，请修改。", "R1组、R2组实体依赖关系与“已存依赖”中R1组实体依赖关系成环，请修改。"),
                save(group(1, "c", "d"), group(2, "d", "c")));
        // b before a reverses the saved R1 order a before b.
        assertEquals(List.of("R1组实体依赖关系与“已存依赖”中R1组实体依赖关系成环，请修改。"), save(group(1, "b", "a")));
    }

    @Test
    void onePairOfEntitiesMayNotHaveDifferentConditions() {
        String b = "{'entity':'b','entityNum':'b','entityName':'B','edEntityRel':{'conditionList':[{'leftProp':'x','rightProp':'y'}]}}";
        // The order a before b matches the saved pair, but the edited condition x to y differs
        // from the saved x to z, so it is refused.
        assertEquals(List.of("R1组与“已存依赖”中“A−B”的实体依赖条件不同，请修改。"), save(group(1, entity("a"), b)));
    }
}
