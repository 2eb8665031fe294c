/*
 * Deletes two data sources. Preset, enabled record 1 is refused with both reasons joined after its
 * entity type's name. Record 2, which is neither preset nor enabled, is deleted, so only record 1
 * stays in store.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class DynaDatasourceListOpTest {

    @Test
    void deleteRefusesPresetAndEnabledRowsAndDeletesPlainOnes() {
        Op op = Op.of("hrcs_dynadatasource", "delete", DynaDatasourceListOp.class)
                .store("hrcs_dynadatasource",
                        "{'id':1,'issyspreset':true,'enable':'1','entitytype':{'id':'hrpi_person','name':'人员'}}",
                        "{'id':2,'issyspreset':false,'enable':'0','entitytype':{'id':'hrpi_org','name':'组织'}}")
                .records("{'id':1}", "{'id':2}").run();
        assertEquals(List.of("人员：不可删除系统预置数据；不可删除已启用数据"), op.errors());
        assertEquals(1, Op.stored("hrcs_dynadatasource").length);
        assertEquals(1L, Op.stored("hrcs_dynadatasource")[0].getPkValue());
    }
}
