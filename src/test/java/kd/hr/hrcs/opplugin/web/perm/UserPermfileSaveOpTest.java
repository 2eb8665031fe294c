/*
 * Tests the save of user permission files. save() stores a fixture in which user 101 is forbidden,
 * file 5 (user 100, org 201) is enabled and file 6 (user 102, org 200) is disabled, each with a
 * group-member row in group 30, and then saves the given records.
 */
package kd.hr.hrcs.opplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class UserPermfileSaveOpTest {
    private static final String ZHANG = "'user':{'id':100,'name':'张三'},'org':{'id':200,'name':'总部'}";
    private static final String LI = "'user':{'id':101,'name':'李四'},'org':{'id':200,'name':'总部'}";

    private static Op save(String... records) {
        return Op.of("hrcs_userpermfile", "save", UserPermfileSaveOp.class)
                .store("bos_user", "{'id':100,'name':'张三','isforbidden':'0'}", "{'id':101,'name':'李四','isforbidden':'1'}")
                .store("hrcs_userpermfile", "{'id':5," + ZHANG.replace("200", "201") + ",'permfileenable':'1','permfilegrpmember':{'id':40}}",
                        "{'id':6,'user':{'id':102,'name':'王五'},'org':{'id':200,'name':'总部'},'permfileenable':'0','permfilegrpmember':{'id':41}}")
                .store("hrcs_permfilegrpmember", "{'id':40,'permfile':5,'permfilegrp':30}", "{'id':41,'permfile':6,'permfilegrp':30}")
                .records(records).run();
    }

    @Test
    void theGroupMemberRowFollowsTheSavedFilesGroup() {
        // A new file joins group 30, file 5 moves to group 31, and file 6 leaves its group.
        Op op = save("{" + ZHANG + ",'permfilegrp':{'id':30}}", "{'id':5,'permfilegrp':{'id':31}}", "{'id':6,'permfilegrp':null}");
        assertEquals(List.of(), op.errors());
        long newId = (Long) op.result.getSuccessPkIds().get(0);
        DynamicObject[] members = Op.stored("hrcs_permfilegrpmember");
        // Two rows remain: row 41 goes with file 6's cleared group, row 40 now names group 31, and
        // a new row ties the new file to group 30.
        assertEquals(2, members.length);
        assertEquals(31L, Op.stored("hrcs_permfilegrpmember", 40).getLong("permfilegrp"));
        assertEquals(newId, members[1].getLong("permfile"));
        assertEquals(30L, members[1].getLong("permfilegrp"));
    }

    @Test
    void saveRefusesBatchDuplicatesAndExistingFilesWithTheTextForTheirState() {
        assertEquals(List.of("存在相同的用户和业务单元，请修改后再导入。", "存在相同的用户和业务单元，请修改后再导入。"),
                save("{" + ZHANG + "}", "{" + ZHANG + "}").errors());
        // Org 201 matches enabled file 5. The disabled file 6 below gets the other wording, and
        // its names must come from stored data because that record holds only ids.
        assertEquals(List.of("张三在总部已存在权限档案，状态为生效中，无需重复创建。"),
                save("{" + ZHANG.replace("200,", "201,") + "}").errors());
        assertEquals(List.of("王五在总部已存在权限档案，状态为已失效，直接在列表找到权限档案，并点击【生效】按钮即可。"),
                save("{'user':{'id':102},'org':{'id':200}}").errors());
    }

    @Test
    void aPersonalizeImportRefusesForbiddenUsersAndFillsEmptyUserNames() {
        // With the personalize-import flag, forbidden user 101 is refused and user 100 is saved
        // with its username filled. Without the flag, user 101 saves.
        Op op = save("{" + ZHANG + ",'importflag':'isPersonalizeData'}", "{" + LI + ",'importflag':'isPersonalizeData'}");
        assertEquals(List.of("用户为禁用状态，不允许导入。"), op.errors());
        assertEquals("张三", Op.stored("hrcs_userpermfile", (Long) op.result.getSuccessPkIds().get(0)).getString("username"));
        assertEquals(List.of(), save("{" + LI + "}").errors());
    }
}
