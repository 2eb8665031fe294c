/*
 * Enable operation for retention configurations: it requests the role field and registers the
 * retention config validator.
 */
package kd.hr.hrcs.opplugin.web.privacy;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.RetentionConfigEnableValidator;

@ExcludeFromJacocoGeneratedReport
public class RetentionConfigEnableOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		// role is loaded so that it is present on the configs the validator receives.
		fieldKeys.add("role");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new RetentionConfigEnableValidator());
	}
}
