/*
 * Save operation plugin that keeps the base class's validators and adds CommonVariableValidator
 * after them, so both run on save.
 */
package kd.hr.hrcs.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.CommonVariableValidator;

/**
 * 通用变量保存操作
 */
public class CommonVariableSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CommonVariableValidator());
    }
}
