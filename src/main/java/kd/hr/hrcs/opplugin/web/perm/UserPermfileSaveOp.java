/*
 * Keeps the group-membership record of a personal permission file in step with the group chosen on
 * that file when the file is saved. Before the save, one validator is registered and importflag is
 * requested so that it gets loaded. After the save transaction ends, each saved file is compared
 * with its selected group and its existing member link. An hrcs_permfilegrpmember row is then
 * updated, created or deleted to match.
 */
package kd.hr.hrcs.opplugin.web.perm;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.UserPermFilesSaveValidator;

/**
 *<p>
 * 操作插件： 个性权限保存
 * </p>
 *
 */
@ExcludeFromJacocoGeneratedReport
public class UserPermfileSaveOp extends HRDataBaseOp {
    private static final String PERM_FILE_GRP = "permfilegrp";
    private static final String PERM_FILE = "permfile";
    private final static Log LOGGER = LogFactory.getLog(UserPermfileSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Set on this operation's option before the validator is added, so hrcs_permorgentry is
        // listed under ignorerefentityids for this save.
        this.getOption().setVariableValue("ignorerefentityids", "hrcs_permorgentry");
        args.addValidator(new UserPermFilesSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adding the key makes importflag load on the entities that reach the validator and the
        // later events.
        args.getFieldKeys().add("importflag");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        for (DynamicObject userPermfile : args.getDataEntities()) {
            DynamicObject permfilegrp = userPermfile.getDynamicObject("permfilegrp");
            DynamicObject member = userPermfile.getDynamicObject("permfilegrpmember");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
            // When both are present, the existing member row is reloaded by its id and pointed at
            // this file and the selected group, so changing the group edits that row instead of
            // adding a second one.
            if (Objects.nonNull(member) && Objects.nonNull(permfilegrp)) {
                LOGGER.info("modify endOperationTransaction infos : permfilegrpmemberId = {}, userPermfileId = {}, permfilegrpId = {}"
                        , member.getLong("id")
                        , userPermfile.getLong("id")
                        , permfilegrp.getLong("id"));
                DynamicObject dynamicObject = helper.queryOne("id,permfile,permfilegrp", member.get("id"));
                dynamicObject.set(PERM_FILE, userPermfile.getLong("id"));
                dynamicObject.set(PERM_FILE_GRP, permfilegrp.getLong("id"));
                helper.updateOne(dynamicObject);
            } else if (Objects.isNull(member) && Objects.nonNull(permfilegrp)) {
                LOGGER.info("add endOperationTransaction infos : permfileId = {}, permfilegrpId = {}"
                        , userPermfile.getLong("id")
                        , permfilegrp.getLong("id"));
                DynamicObject permfilegrpmember = helper.generateEmptyDynamicObject();
                permfilegrpmember.set(PERM_FILE, userPermfile.getLong("id"));
                permfilegrpmember.set(PERM_FILE_GRP, permfilegrp.getLong("id"));
                helper.save(new DynamicObject[]{permfilegrpmember});
            }
            // When the group is cleared while a member exists, every member row whose permfile is
            // this file is deleted, not only the referenced one. With neither a group nor a
            // member, nothing is done.
            if (Objects.isNull(permfilegrp) && Objects.nonNull(member)) {
                QFilter qfilter = new QFilter(PERM_FILE, "=", userPermfile.getLong("id"));
                helper.deleteByFilter(new QFilter[]{qfilter});
            }
        }
    }
}
