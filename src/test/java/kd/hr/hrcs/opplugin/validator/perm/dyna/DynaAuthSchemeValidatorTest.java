/*
 * Tests DynaAuthSchemeValidator. Maintenance keys need the current user to administer the scheme's
 * admin group. Save needs the assign scenes, the cancel scenes, or both, as the authaction value
 * asks.
 */
package kd.hr.hrcs.opplugin.validator.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class DynaAuthSchemeValidatorTest {

    /**
     * Admin-group rows tie user 1 to group 10 and user 2 to group 11. Scheme 100 belongs to group
     * 10 and scheme 200 to group 11.
     */
    private static List<String> run(String key, String... records) {
        return Op.of("hrcs_dynascheme", key, DynaAuthSchemeValidator.class)
                .store("hrcs_admingroupuser", "{'id':1,'admingroup':{'id':10},'user':{'id':1}}", "{'id':2,'admingroup':{'id':11},'user':{'id':2}}")
                .store("hrcs_dynascheme", "{'id':100,'boid':100,'admingroup':{'id':10,'name':'人力组'},'authaction':'1','assignsceneentry':[{'id':1}]}",
                        "{'id':200,'boid':200,'admingroup':{'id':11,'name':'财务组'},'authaction':'1','assignsceneentry':[{'id':2}]}")
                .records(records).run().errors();
    }

    @Test
    void adminOperationsOnlyOnSchemesTheCurrentUserAdministers() {
        // Only scheme 200 of group 11 is refused, so the current user of the run administers group
        // 10 but not group 11.
        assertEquals(List.of("您不是”财务组“的管理员，无权维护当前动态授权方案。"), run("disable", "{'id':100}", "{'id':200}"));
        // Submit of a new scheme in group 11 passes, so this key does not run the administrator
        // check.
        assertEquals(List.of(), run("submit", "{'id':300,'boid':300,'admingroup':{'id':11,'name':'财务组'},'authaction':'1','assignsceneentry':[{'id':3}]}"));
    }

    @Test
    void scenesAreRequiredByAuthAction() {
        assertEquals(List.of("分配授权场景不能为空"), run("save", "{'authaction':'1'}"));
        assertEquals(List.of("取消授权场景不能为空"), run("save", "{'authaction':'2'}"));
        // authaction 1 needs assign scenes, 2 needs cancel scenes and 3 needs both. With none
        // given, the matching message names the missing lists.
        assertEquals(List.of("分配、取消授权场景不能为空"), run("save", "{'authaction':'3'}"));
        // With assign scenes present, authaction 3 still lacks cancel scenes, so only that message
        // remains.
        assertEquals(List.of("取消授权场景不能为空"), run("save", "{'authaction':'3','assignsceneentry':[{'id':5}]}"));
    }
}
