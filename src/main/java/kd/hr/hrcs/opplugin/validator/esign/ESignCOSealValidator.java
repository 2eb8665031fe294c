/*
 * Validates electronic-signature company seals for save, delete, disable and enable. save goes
 * through checkAddOrUpd, which checks the Simplified Chinese name, then rejects
 * legal-representative seals and duplicates per provider, company and seal type for new seals, and
 * reports a pending third-party review for stored ones. delete and disable are gated per row by
 * the third-party audit status and, for approved seals, by the enable field; in the branches
 * shown, enable never adds an error.
 */
package kd.hr.hrcs.opplugin.validator.esign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

public class ESignCOSealValidator extends HRDataBaseValidator implements ESignCOSealEditPage {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operationKey = this.getOperateKey();
		if (HRStringUtils.equals(operationKey, "save")) {
			//校验新增、更新
			this.checkAddOrUpd(dataEntities);
		} else if (HRStringUtils.equals(operationKey, "delete") || HRStringUtils.equals(operationKey, "disable")
				|| HRStringUtils.equals(operationKey, "enable")) {
			//第三方审核中的印章不能删除/禁用，已通过的印章仅禁用后可删除
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject dataDyn = dataEntity.getDataEntity();
				//第三方审核状态：0-审核中 1-已通过
				String thirdAuditStatus = dataDyn.getString("thirdauditstatus");
				// Audit status "0" blocks both disable and delete, while enable is let through.
				if ("0".equals(thirdAuditStatus)) {
					if (HRStringUtils.equals(operationKey, "disable")) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("当前印章还在审核中，无法禁用。", "ESignCOSealValidator_6",
										"hrmp-hrcs-business", new Object[0]));
					} else if (HRStringUtils.equals(operationKey, "delete")) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。",
										"ESignCOSealValidator_7", "hrmp-hrcs-business", new Object[0]));
					}
				} else if ("1".equals(thirdAuditStatus)) {
					// Audit status "1" only restricts delete, which requires enable to be "0"
					// first; any other audit status gets no check here, so delete and disable
					// pass.
					if (HRStringUtils.equals(operationKey, "delete")) {
						if (!"0".equals(dataDyn.getString("enable"))) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。",
											"ESignCOSealValidator_7", "hrmp-hrcs-business", new Object[0]));
						}

					}
				}
			}
		}
	}

	/**
	 * 校验新增、更新
	 * <p>
	 * 1、校验印章名称
	 * 2、校验是否存在冲突
	 */
	private void checkAddOrUpd(ExtendedDataEntity[] dataEntities) {
		// Only the first row is checked; any further rows in the batch are not validated here.
		ExtendedDataEntity dataEntity = dataEntities[0];//保存肯定只有一条
		DynamicObject dataDyn = dataEntity.getDataEntity();
		// The name is multilingual and only its zh_CN value is checked; a blank value adds an
		// error, but the remaining checks still run.
		OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
		//校验印章名称
		if (sealNameOrm == null || StringUtils.isBlank(sealNameOrm.getLocaleValue_zh_CN())) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("目前暂只支持简体中文。", "ESignCOSealValidator_1",
							"hrmp-hrcs-business", new Object[0]));
		}
		//新增时校验法人章和重复印章，更新时校验第三方审核状态
		DynamicObject eSignSP = dataDyn.getDynamicObject("esignsp");
		// getFromDatabase false marks a new seal, so the new-seal checks apply; otherwise the row
		// is treated as an update.
		if (!dataDyn.getDataEntityState().getFromDatabase()) {
			//法人章判断（选择法人章，则必须是企业法人才能新增）
			String sealSort = dataDyn.getString("sealsortradiogrp");
			if ("larseal".equals(sealSort)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("法人章只有企业法人才能新增，请联系企业法人去第三方平台进行法人章新增操作。",
								"ESignCOSealValidator_4", "hrmp-hrcs-business", new Object[0]));
				// Returns right away, so a legal-representative seal gets no duplicate check.
				return;
			}
			//校验已存在印章
			List<QFilter> qFilters = new ArrayList<>(4);
			qFilters.add(HRQFilterHelper.buildEql("esignsp", eSignSP));
			qFilters.add(HRQFilterHelper.buildEql("corporate", dataDyn.getDynamicObject("corporate")));
			qFilters.add(HRQFilterHelper.buildEql("sealtype", dataDyn.getDynamicObject("sealtype")));
			// Only seals whose enable value is "1" or "0" count as existing; rows with any other
			// enable value do not block a new seal.
			qFilters.add(HRQFilterHelper.buildIn("enable", new Object[]{"1","0"}));//只校验启用和禁用状态
			HRBaseServiceHelper dbService = HRBaseServiceHelper.create("hrcs_esigncoseal");
			// The new seal is not stored yet, so it cannot match itself in this query.
			boolean exists = dbService.isExists(qFilters.toArray(new QFilter[0]));
			if (exists) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("在同一个电子签服务商同一家企业，同一个印章类型只允许维护一个印章。",
								"ESignCOSealValidator_5", "hrmp-hrcs-business", new Object[0]));
				return;
			}
		} else {
			String thirdAuditStatus = dataDyn.getString("thirdauditstatus");
			// An update is refused while the seal is still under third-party review ("0"); other
			// statuses pass.
			if ("0".equals(thirdAuditStatus)) {
				long eSignSPId = eSignSP.getLong("id");
				String eSignSPName = eSignSP.getString("name");
				// For providers that ESignSPMgrUtil.isFdd accepts, the message names the provider
				// and adds review-hour guidance, and the return skips the generic message below.
				if (ESignSPMgrUtil.isFdd(eSignSPId)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("当前印章在%s还未审核通过，"
													+ "请确保审核通过并印章ID回写成功后再进行印章授权（法大大印章审核时间：工作日9:00~12:00、13:30~18:30）。",
											"ESignCOSealValidator_3",
											"hrmp-hrcs-business", new Object[0]),
									eSignSPName));
					return;
				}
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("当前印章在第三方还未审核通过。",
								"ESignCOSealValidator_2", "hrmp-hrcs-business", new Object[0]));
			}
		}
	}

}
