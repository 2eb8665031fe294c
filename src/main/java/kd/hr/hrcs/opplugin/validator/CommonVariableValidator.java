/*
 * Checks common variables before a save or a delete; the operation key picks the check, and any
 * other operation is not checked. On save, each entity's name is compared, language by language,
 * with the names of other variables under the main entity given by the saveParam option, and all
 * clashes go into one error. On delete, every keyword mapping is loaded once. An entity used as a
 * variable in any mapping entry is rejected, and the error names the records of the deleteParam
 * form whose vid matches those mappings.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 通用变量保存与删除校验
 */
@ExcludeFromJacocoGeneratedReport
public class CommonVariableValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntityArr = getDataEntities();
		String operationKey = getOperateKey();
		if (HRStringUtils.equals(operationKey, "delete")) {
			this.checkDelete(dataEntityArr);
		} else if (HRStringUtils.equals(operationKey, "save")) {
			this.checkSave(dataEntityArr);
		}
	}

	/**
	 * The saveParam option and the enabled languages are read again for each entity. An entity
	 * gets an error only if at least one clash is found. Example: if this name has zh_CN "X" and
	 * another variable under the same main entity also has zh_CN "X", one pair is collected and
	 * shown as that language's display name, a space, then "X".
	 */
	private void checkSave(ExtendedDataEntity[] dataEntityArr) {
		for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
			String formNumber = this.getOption().getVariableValue("saveParam", "");
			// Maps each language number to its display name, so a clash is shown by language name
			// and not by code.
			HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(16);
			List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
			for (EnabledLang enabledLang : enabledLangs) {
				langMap.put(enabledLang.getNumber(), enabledLang.getName());
			}

			DynamicObject dy = extendedDataEntity.getDataEntity();
			ILocaleString name = dy.getLocaleString("name");
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
			ArrayList<HashMap<String, String>> result = Lists.newArrayListWithCapacity(16);
			for (Map.Entry<String, String> entry : name.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// GLang entries are skipped on both sides, so only the entries for real languages
				// are compared.
				if ("GLang".equals(key)) {
					continue;
				}
				// This query runs once for each language entry of the name, not once for each
				// entity.
				DynamicObject[] query = serviceHelper.query(new QFilter[]{new QFilter("mainentity", "=", formNumber),
						// 去除当前更新的数据，对其他数据的语言进行校验
						new QFilter("id", "not in", dy.getPkValue())});
				for (DynamicObject dynamicObject : query) {
					ILocaleString nameLocale = dynamicObject.getLocaleString("name");
					for (Map.Entry<String, String> entryLocale : nameLocale.entrySet()) {
						String localeKey = entryLocale.getKey();
						String localeValue = entryLocale.getValue();
						if ("GLang".equals(localeKey)) {
							continue;
						}
						// A clash needs the same language key and equal text. The same text under
						// a different language is allowed. Each matching record adds its own pair,
						// so two other variables that match give the same pair twice.
						if (value.equals(localeValue) && key.equals(localeKey)) {
							HashMap<String, String> langValue = Maps.newHashMapWithExpectedSize(16);
							langValue.put("lang", key);
							langValue.put("value", value);
							result.add(langValue);
						}
					}
				}
			}
			String preText = ResManager.loadKDString("“变量名称” 值 ",
					"CommonVariablePlugin_10",
					"hrmp-hrcs-opplugin", new Object[0]);
			ArrayList<String> valueStrs = Lists.newArrayListWithCapacity(16);
			if (result.size() == 0) {
				continue;
			}
			for (HashMap<String, String> resultItem : result) {
				String lang = resultItem.get("lang");
				String value = resultItem.get("value");
				String langName = langMap.get(lang);
				valueStrs.add(langName + " " + value);
			}
			String join = String.join("，", valueStrs);
			String suffixText = ResManager.loadKDString("” 已存在，请输入其他值。",
					"CommonVariablePlugin_11",
					"hrmp-hrcs-opplugin", new Object[0]);
			String tips = preText + join + suffixText;
			this.addErrorMessage(extendedDataEntity, tips);
		}
	}

	/**
	 * 判断是否允许删除
	 * 
	 * @param dataEntityArr 传入的变量对象
	 */
	private void checkDelete(ExtendedDataEntity[] dataEntityArr) {
		String formNumber = this.getOption().getVariableValue("deleteParam", "");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formNumber);

		HRBaseServiceHelper keyMappingHelp = new HRBaseServiceHelper("hrcs_keywordmapping");
		// The empty filter array loads all keyword mappings. They are fetched once and then
		// scanned again for each entity being deleted.
		DynamicObject[] query = keyMappingHelp.query("contempid,entryentity,entryentity.wordfield,entryentity.relateentityid,entryentity.variableid", new QFilter[] {});
		List<HashMap<String, HashSet<Long>>> resultList = Lists.newArrayListWithCapacity(16);
		for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
			DynamicObject dy = extendedDataEntity.getDataEntity();
			Long pkValue = (Long) dy.getPkValue();
			// If the current-locale value is empty, the plain name string is used instead, so the
			// message still names the variable.
			String name = dy.getLocaleString("name").getLocaleValue();
			if (HRStringUtils.isEmpty(name)) {
				name = dy.getString("name");
			}
			HashMap<String, HashSet<Long>> resultMap = Maps.newHashMapWithExpectedSize(16);
			HashSet<Long> contempIdSet = Sets.newHashSetWithExpectedSize(16);
			// Collects the contempid of each mapping that has an entry pointing at this entity.
			// The break stops scanning a mapping after its first hit, because the set needs that
			// id only once.
			for (DynamicObject dynamicObject : query) {
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
				long contempId = dynamicObject.getLong("contempid");
				for (DynamicObject object : dynamicObjectCollection) {
					DynamicObject variableid = object.getDynamicObject("variableid");
					// Entries with no variable reference cannot match, so they are skipped before
					// their pk is read.
					if (variableid == null) {
						continue;
					}
					long variableId = (Long) object.getDynamicObject("variableid").getPkValue();
					if (variableId == pkValue) {
						contempIdSet.add(contempId);
						break;
					}
				}
			}
			// A variable that no mapping references passes and can be deleted.
			if (CollectionUtils.isEmpty(contempIdSet)) {
				continue;
			}
			resultMap.put(name, contempIdSet);
			resultList.add(resultMap);

			// The current-locale names of the records found are each wrapped in quotes and joined
			// with 、. The result follows the variable name in the message.
			DynamicObject[] contempSet = serviceHelper.query("vid,name", new QFilter[]{new QFilter("vid", "in", contempIdSet)});
			ArrayList<String> tempNameList = Lists.newArrayListWithCapacity(16);
			for (DynamicObject dynamicObject : contempSet) {
				String tempName = dynamicObject.getLocaleString("name").getLocaleValue();
				tempNameList.add("”" + tempName + "”");
			}
			if (CollectionUtils.isEmpty(resultList)) {
				continue;
			}
			String join = String.join("、", tempNameList);
			this.addErrorMessage(extendedDataEntity,
					String.format(Locale.ROOT, ResManager.loadKDString("%1$s：已被合同模板%2$s设置了取值关系，不允许删除", "TplVariableConfigValidator_5",
							"hrmp-hrcs-opplugin", new Object[0]), name, join));
		}
	}

}
