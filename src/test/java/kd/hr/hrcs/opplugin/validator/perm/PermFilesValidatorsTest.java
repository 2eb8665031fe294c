/*
 * Checks that PermFilesSaveValidator accepts or refuses each operation key according to the stored
 * file's enable value, and that a user who already has a file cannot get a new one. It also checks
 * that PermInitDeleteValidator keeps finished init records while deleting the others.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.opplugin.Op;
import kd.hr.hrcs.opplugin.validator.PermFilesSaveValidator;

class PermFilesValidatorsTest {

    /**
     * Seeds files 1, 2 and 3 for users 100, 101 and 102 with enable values 1, 0 and 2, then runs
     * the given operation key over the records.
     */
    private static List<String> run(String key, String... records) {
        return Op.of("hrcs_permfiles", key, PermFilesSaveValidator.class)
                .store("hrcs_permfiles", "{'id':1,'user':{'id':100,'name':'张三'},'enable':'1'}",
                        "{'id':2,'user':{'id':101,'name':'李四'},'enable':'0'}",
                        "{'id':3,'user':{'id':102,'name':'王五'},'enable':'2'}")
                .records(records).run().errors();
    }

    @Test
    void enableDisableDeleteAndSaveFollowTheFileState() {
        assertEquals(List.of("张三:数据已为启用状态"), run("enable", "{'id':1}", "{'id':2}"));
        // Disabling refuses file 2, which is already 0, and file 3, which is still at the pending
        // state 2; only file 1 passes.
        assertEquals(List.of("李四:数据已为禁用状态", "王五:数据为待启用状态，不可禁用"), run("disable_new", "{'id':1}", "{'id':2}", "{'id':3}"));
        // Delete accepts only enable value 2, so files 1 and 2 are refused and file 3 passes.
        assertEquals(List.of("张三:只能删除待启用的数据！", "李四:只能删除待启用的数据！"), run("delete", "{'id':1}", "{'id':2}", "{'id':3}"));
        // Record 9 names user 100, who already owns file 1, so it is refused. Record 1 is that
        // stored file itself and record 10's user 103 has none, so only record 9 fails.
        assertEquals(List.of("张三:该用户已有对应的权限档案，不可新增！"),
                run("save", "{'id':9,'user':{'id':100,'name':'张三'}}", "{'id':1}", "{'id':10,'user':{'id':103,'name':'赵六'}}"));
    }

    @Test
    void permInitDeleteKeepsFinishedRows() {
        Op op = Op.of("hrcs_perminit", "delete", PermInitDeleteValidator.class)
                .store("hrcs_perminit", "{'id':1,'dealstatus':'1'}", "{'id':2,'dealstatus':'0'}")
                .records("{'id':1}", "{'id':2}").run();
        assertEquals(List.of("完成状态的记录不允许删除！"), op.errors());
        // dealstatus 1 is the finished row and stays; row 2, with dealstatus 0, is deleted.
        assertEquals(1, Op.stored("hrcs_perminit").length);
    }
}
