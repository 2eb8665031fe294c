/*
 * Checks dynamic-form control records on the "save" operation. Each entry row that has both a
 * property key and a name must have a key made only of letters, digits, "_", ".", "!" or "δ", with
 * no more than three dot-separated parts. Each row whose base-data type is "bos_org" must also
 * have a function selected. Key errors stop at the first bad key of a record, while the function
 * check gathers every offending row into one message.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 动态表单控权保存校验
 */
@ExcludeFromJacocoGeneratedReport
public class DynaFormCtrlSaveValidator extends HRDataBaseValidator {
    //只能包含字母、数字及特殊字符"_",".","!","δ"
    private static final Pattern PROP_KEY_PATTERN = Pattern.compile("^[0-9a-zA-Z_.!δ]{1,}$");

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        String operationKey = this.getOperateKey();

        // Only "save" runs the extra checks; any other operation key gets just the checks done by
        // super.validate().
        if (HRStringUtils.equals(operationKey, "save")) {
            //校验动态表单控制
            this.canSave(dataEntityArr);
        }
    }

    private void canSave(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendDataEntity : dataEntityArr) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            // 获取分录
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            //新建的属性key列表
            List<String> newPropKeys = entryEntity.stream()
                    .filter(it -> HRStringUtils.isNotEmpty(it.getString("propkey"))
                            && HRStringUtils.isNotEmpty(it.getString("propname")))
                    .map(it -> it.getString("propkey"))
                    .collect(Collectors.toList());

            //属性是否合法
            for (String propKey : newPropKeys) {
                // Rows with an empty key or empty name were filtered out above, so this check
                // never sees an empty key.
                if (!this.isValidPropKey(propKey)) {
                    addErrorMessage(extendDataEntity, ResManager.loadKDString("不能输入中文、下划线及”.“之外的特殊字符", "DynaFormCtrlDelAndSaveValidator_1",
                            "hrmp-hrcs-opplugin", new Object[0]));
                    // Leaving the loop here means a record gets at most one key-related message,
                    // even if several keys are bad.
                    break;
                }

                //关联字段二层合法校验
                if (propKey.split("\\.").length > 3) {
                    // split drops trailing empty parts, so "a.b.c" and "a.b.c." both give 3 parts
                    // and pass, while "a.b.c.d" gives 4 and fails.
                    addErrorMessage(extendDataEntity, ResManager.loadKDString("只能关联两层基础资料属性", "DynaFormCtrlDelAndSaveValidator_2",
                            "hrmp-hrcs-opplugin", new Object[0]));
                    break;
                }
            }

            //校验组织字段是否选择了职能
            List<Integer> rowIds = Lists.newArrayListWithExpectedSize(entryEntity.size());
            for (DynamicObject row : entryEntity) {
                // This check looks at every row, including rows skipped by the key check for
                // having no key or name.
                String bdTypeId = row.getString("bdtype.id");
                Object bucafunc = row.get("bucafunc");
                if (HRStringUtils.equals("bos_org", bdTypeId)
                        && null == bucafunc)
                    rowIds.add(row.getInt("seq"));
            }
            if (CollectionUtils.isNotEmpty(rowIds)) {
                // Offending rows with seq 2 and 5 become "2,5", which fills the %s in the message.
                String rowStr = rowIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                addErrorMessage(extendDataEntity, ResManager.loadKDString("第%s行的基础资料类型为业务单元，请选择对应职能。"
                                , "DynaFormCtrlDelAndSaveValidator_3",
                        "hrmp-hrcs-opplugin", new Object[]{rowStr}));
            }
        }
    }

    private boolean isValidPropKey(String str) {
        Matcher matcher = PROP_KEY_PATTERN.matcher(str);
        // The pattern is anchored with ^ and $, so find() succeeds only when the whole key
        // matches; an empty string would not match.
        return matcher.find();
    }
}
