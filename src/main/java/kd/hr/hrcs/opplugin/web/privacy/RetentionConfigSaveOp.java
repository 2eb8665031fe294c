/*
 * Blocks saving a retention configuration when another stored configuration for the same role
 * already covers one of its applications. Before the transaction, the incoming configs are grouped
 * by role, and stored configs with those roles are queried. Overlapping application names are then
 * gathered into a cancel message.
 */
package kd.hr.hrcs.opplugin.web.privacy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.RetentionConfigEnableValidator;

/**
 *<p>
 * 操作插件：留存期数据保存
 *</p>
 * 
 */
@ExcludeFromJacocoGeneratedReport
public class RetentionConfigSaveOp extends HRDataBaseOp {
	private static final String BASE_DATA_ID = "fbasedataid";

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RetentionConfigEnableValidator());
    }

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_retentionconfig");
		DynamicObject[] dataEntities = args.getDataEntities();
		// Only entities whose id is not null go into the exclusion list, so a stored record is
		// never matched against its own incoming version.
		List<Long> idList = Stream.of(dataEntities).filter(dataEntity -> dataEntity.get("id") != null)
				.map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());

		Map<Long, List<DynamicObject>> group = Stream.of(dataEntities)
				.collect(Collectors.groupingBy(dataEntity -> dataEntity.getLong("role.id")));

		// Selects stored configs that share a role with an incoming config and are not among those
		// being saved.
		DynamicObject[] results = serviceHelper.query("id,role,bizappid", new QFilter[] { new QFilter("role.id", "in", group.keySet()), new QFilter("id", "not in", idList)});

		for (DynamicObject result : results) {
			List<DynamicObject> dynamicObjectList = group.get(result.getLong("role.id"));
			if (dynamicObjectList != null) {
				// 应用的基础数据ID合集
				Set<String> appIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
				dynamicObjectList.forEach(dynamicObject -> {
					DynamicObjectCollection apps = dynamicObject.getDynamicObjectCollection("bizappid");
					appIdSet.addAll(
							apps.stream().map(app -> app.getDynamicObject(BASE_DATA_ID).getString("id"))
									.collect(Collectors.toSet()));
				});

				DynamicObjectCollection apps = result.getDynamicObjectCollection("bizappid");
				StringBuilder stringBuilder = new StringBuilder();
				for (DynamicObject app : apps) {
					DynamicObject appDyn = app.getDynamicObject(BASE_DATA_ID);
					// Application entries on the stored config with no base data are skipped.
					if (appDyn != null && appIdSet.contains(appDyn.getString("id"))) {
						// Example: stored apps A and B against incoming B give "B,"; the trailing
						// comma is cut off when the message is built.
						stringBuilder.append(app.getDynamicObject(BASE_DATA_ID).getString("name")).append(',');
					}
				}
				if (stringBuilder.length() != 0) {
					// Each conflicting stored config sets the message again, so with several
					// conflicts the last one's application names and role name are shown, and the
					// whole save is cancelled.
					args.setCancelMessage(ResManager.loadKDString("应用“%1$s”已经维护了数据主体“%2$s”的留存期数据，请重新选择", "RetentionConfigSaveOp_0", "hrmp-hrcs-opplugin",
							stringBuilder.substring(0, stringBuilder.length() - 1), result.getString("role.name")));
					args.setCancel(true);
				}
			}
		}
	}
}
