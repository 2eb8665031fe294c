/*
 * Runs two validators on query-entity release records, three records each. The errors of the
 * failing records are expected in record order, each as query number, " : " and message, and
 * exactly one record passes.
 */
package kd.hr.hrcs.opplugin.web.multientity.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;

class SyncValidatorsTest {

    @Test
    void cancelFixedTimeSyncNeedsAFixedTimeInTheFuture() {
        // q1 passes with fixed-time mode and a future time; q2 uses another mode, and q3 has a
        // past time.
        Op op = Op.of("hrcs_queryentityrelease", "cancelfixedtimesync", CancelFixedTimeSyncOpValidator.class)
                .records("{'queryentity':{'number':'q1'},'syncmode':'fixedtime','fixedimportdatatime':'2099-01-01 00:00:00'}",
                        "{'queryentity':{'number':'q2'},'syncmode':'now'}",
                        "{'queryentity':{'number':'q3'},'syncmode':'fixedtime','fixedimportdatatime':'2020-01-01 00:00:00'}").run();
        assertEquals(List.of("q2 : 全量同步方式必须为'固定时间同步'！", "q3 : 计划同步时间不能为空且时间不能为过去！"), op.errors());
        assertEquals(1, op.result.getSuccessPkIds().size());
    }

    @Test
    void stopIncrementalSyncNeedsTheIncrementalStatusAndNoRunningFullSync() {
        // Full-sync task 1 for q2 has status '1' and blocks the stop. Task 2 for q1 has status '2'
        // and does not, so q1 passes. q3 fails because its own status is '1', not '3'.
        Op op = Op.of("hrcs_queryentityrelease", "stopincrement", StopEntityIncrementUpdateOpValidator.class)
                .design("q1", "{'name':'查询一','entity':'hrpi_person'}").design("q2", "{'name':'查询二','entity':'hrpi_org'}")
                .store("hrcs_esfullsynctask", "{'id':1,'queryentity':'q2','mainentity':'hrpi_org','syncstatus':'1'}",
                        "{'id':2,'queryentity':'q1','mainentity':'hrpi_person','syncstatus':'2'}")
                .records("{'queryentity':{'number':'q2'},'status':'3'}", "{'queryentity':{'number':'q1'},'status':'3'}",
                        "{'queryentity':{'number':'q3'},'status':'1'}").run();
        assertEquals(List.of("q2 : 批量同步ES数据中，目前无法停止增量同步！", "q3 : 同步状态必须为'增量同步中'！"), op.errors());
        assertEquals(1, op.result.getSuccessPkIds().size());
    }
}
