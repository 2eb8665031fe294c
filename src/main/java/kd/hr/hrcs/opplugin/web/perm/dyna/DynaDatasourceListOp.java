/*
 * Registers the validator for list operations on dynamic permission data sources and asks for the
 * fields it needs to be loaded.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.opplugin.validator.perm.dyna.DynaDatasourceListValidator;

public class DynaDatasourceListOp extends HRDataBaseOp implements ESignCOSealEditPage {

    private final static Log LOGGER = LogFactory.getLog(DynaDatasourceListOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 把字段添加到预解析功能
        final List<String> fieldKeys = args.getFieldKeys();
        // issyspreset and enable, plus the entity type's id and name, are requested so they are
        // present on the entities the validator receives, even when the list did not load them.
        fieldKeys.add("issyspreset");
        fieldKeys.add("enable");
        // 实体
        fieldKeys.add("entitytype.id");
        fieldKeys.add("entitytype.name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        HRDataBaseValidator validator = new DynaDatasourceListValidator();
        args.addValidator(validator);
    }

}
