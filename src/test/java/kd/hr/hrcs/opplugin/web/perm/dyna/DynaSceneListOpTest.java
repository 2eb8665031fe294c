/*
 * Runs enable and delete on three dynamic scenes whose publishers are 7, which is stored, and 8,
 * which is not. op() returns the prepared operation unrun, so each test picks its own key.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class DynaSceneListOpTest {

    private static Op op(String key) {
        return Op.of("hrcs_dynascene", key, DynaSceneListOp.class)
                .store("hrcs_msgpublisher", "{'id':7,'number':'pub1'}")
                .store("hrcs_dynascene", "{'id':1,'number':'S1','enable':'0','msgpublisher':{'id':7,'number':'pub1'}}",
                        "{'id':2,'number':'S2','enable':'1','msgpublisher':{'id':8,'number':'gone'}}",
                        "{'id':3,'number':'S3','enable':'1','msgpublisher':{'id':7,'number':'pub1'}}")
                .records("{'id':1}", "{'id':2}", "{'id':3}");
    }

    @Test
    void enableSubscribesEachRowAndLeavesOutARowWhoseCallFails() {
        Op op = op("enable").run();
        // Scene 2's call fails on its missing publisher, which the message names by number, so
        // only scenes 1 and 3 succeed.
        assertEquals(List.of("S2：消息发布者不存在：gone"), op.errors());
        assertEquals(List.of(1L, 3L), op.result.getSuccessPkIds());
        DynamicObject[] subscribers = Op.stored("hrcs_msgsubscriber");
        // Scenes 1 and 3 share publisher 7, which yields a single subscriber numbered after the
        // publisher with a _dynaperm suffix.
        assertEquals(1, subscribers.length);
        assertEquals("pub1_dynaperm", subscribers[0].getString("number"));
        assertEquals("1", subscribers[0].getString("enable"));
        assertEquals(7L, subscribers[0].getLong("msgpublisher.id"));
        assertEquals("1", Op.stored("hrcs_dynascene", 1).getString("enable"));
        assertEquals("1", Op.stored("hrcs_dynascene", 2).getString("enable"));
    }

    @Test
    void deleteKeepsEnabledScenesAndUnsubscribesTheOthers() {
        Op op = op("delete").run();
        // Enabled scenes 2 and 3 are refused and scene 1 is deleted, leaving two.
        assertEquals(List.of("不允许删除已启用的数据", "不允许删除已启用的数据"), op.errors());
        assertEquals(2, Op.stored("hrcs_dynascene").length);
        // After scene 1 is deleted, the subscriber reads disabled.
        assertEquals("0", Op.stored("hrcs_msgsubscriber")[0].getString("enable"));
    }
}
