/*
 * Tests the save-and-publish operation for message publishers. A first publish sets status P, the
 * publisher and the publish date, and writes one hrcs_pubmsglog row whose API rows depend on each
 * API's apienable value. A republish of stored publisher 9 writes no log, and a number written in
 * Chinese characters stops the operation.
 */
package kd.hr.hrcs.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class MsgCenterPubAndSaveOpTest {
    /**
     * Three APIs with apienable A, B and C. The expected log gives a1 the rows D and A, a2 the
     * rows D, A and C, and a3 only D.
     */
    private static final String APIS = "'apientryentity':[{'apinumber':'a1','apiname':'接口一','apienable':'A'},"
            + "{'apinumber':'a2','apiname':'接口二','apienable':'B'},{'apinumber':'a3','apiname':'接口三','apienable':'C'}]";

    private static Op publish(String... records) {
        // Stored publisher 9 has puber 5 and an offline date; these are the values the republish
        // test inspects.
        return Op.of("hrcs_msgpublisher", "saveandpub", MsgCenterPubAndSaveOp.class).type("save")
                .store("hrcs_msgpublisher", "{'id':9,'number':'MSG9','puber':5,'offlinedate':'2026-01-01'," + APIS + "}")
                .records(records).run();
    }

    @Test
    void aFirstPublishPublishesAndWritesALogWithApiRowsPerApiEnable() {
        Op op = publish("{'number':'MSG1'," + APIS + "}");
        DynamicObject publisher = Op.stored("hrcs_msgpublisher", (Long) op.result.getSuccessPkIds().get(0));
        assertEquals("P", publisher.getString("pubstatus"));
        // The record gives no puber, yet the publisher is saved with puber 1; the log's msgsender
        // below is also 1.
        assertEquals(1L, publisher.getLong("puber"));
        assertNotNull(publisher.getDate("publishdate"));
        DynamicObject[] logs = Op.stored("hrcs_pubmsglog");
        assertEquals(1, logs.length);
        assertEquals("A", logs[0].getString("opertype"));
        assertEquals(1L, logs[0].getLong("msgsender"));
        assertEquals(List.of("a1D", "a1A", "a2D", "a2A", "a2C", "a3D"), logs[0].getDynamicObjectCollection("apilogentryentity").stream()
                .map(row -> row.getString("apinumber") + row.getString("apiopertype")).collect(Collectors.toList()));
    }

    @Test
    void aBatchWritesALogForEachFirstPublishOnly() {
        Op op = publish("{'id':9}", "{'number':'MSG1'}", "{'number':'MSG2'}");
        // Record 9 is the stored publisher and is only republished. The logs therefore point at
        // the second and third success ids, in that order.
        assertEquals(op.result.getSuccessPkIds().subList(1, 3), Arrays.stream(Op.stored("hrcs_pubmsglog"))
                .map(log -> log.get("pubmsg.id")).collect(Collectors.toList()));
    }

    @Test
    void aRepublishWritesNoLogAndAChineseNumberStopsTheOperation() {
        publish("{'id':9}");
        assertEquals(0, Op.stored("hrcs_pubmsglog").length);
        // A republish keeps puber at 5 but clears offlinedate.
        assertEquals(5L, Op.stored("hrcs_msgpublisher", 9).getLong("puber"));
        assertNull(Op.stored("hrcs_msgpublisher", 9).get("offlinedate"));
        Op op = publish("{'number':'消息1'}");
        assertEquals(List.of("发布编码仅支持输入英文、数字或特殊字符"), op.errors());
        // The refused record is not stored, so publisher 9 is the only row left.
        assertEquals(1, Op.stored("hrcs_msgpublisher").length);
    }
}
