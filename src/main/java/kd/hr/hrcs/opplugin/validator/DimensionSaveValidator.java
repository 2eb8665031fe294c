/*
 * Checks dimensions on save only. A dimension whose showtype is enum must have at least one entry
 * row. Each row needs a value, a display value and an order index. Every failed check adds its own
 * numbered message, so one row can add up to three errors.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

@ExcludeFromJacocoGeneratedReport
public class DimensionSaveValidator extends HRDataBaseValidator {

    /**
     * Only entities whose showtype equals this string get the entry checks; other show types pass
     * with no checks.
     */
    private static final String ENUM="enum";
    private static final String ENTRY ="entry";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = getDataEntities();
        String operationKey = this.getOperateKey();

        if(HRStringUtils.equals(operationKey,"save")){
            canSave(dataEntityArr);
        }
    }

    private void canSave(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity dataEntity : dataEntityArr) {

            String showType = (String) dataEntity.getValue("showtype");
            if(Objects.nonNull(showType) && HRStringUtils.equals(ENUM, showType)) {//枚举型
                DynamicObjectCollection coll = (DynamicObjectCollection) dataEntity.getValue(ENTRY);
                // An enum dimension with no rows gets a single error, and its row checks are
                // skipped.
                if(CollectionUtils.isEmpty(coll)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写维度枚举值",
                            "DimensionSaveValidator_0", "hrmp-hrcs-opplugin", new Object[0]));
                    continue;
                }
                // The counter is held in a one-element array so the lambda can increase it. Rows
                // are numbered in the order the collection yields them, not by their entryindex.
                final int[] rowNum = {1};//行号从1开始
                coll.forEach(row->{
                    Object value = row.get("value");

                    String displayvalue = ((OrmLocaleValue)row.get("displayvalue")).getLocaleValue();

                    Object entryindex =  row.get("entryindex");
                    // The three checks are independent and do not stop early. Example: if the
                    // second row has both its value and its display value empty, two messages are
                    // added, each with row number 2.
                    if(HRStringUtils.isEmpty(value.toString())){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行维度值不能为空 ",
                                "DimensionSaveValidator_1", "hrmp-hrcs-opplugin", new Object[0]), rowNum[0]));
                    }
                    if(HRStringUtils.isEmpty(displayvalue)){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行维度显示值不能为空 ",
                                "DimensionSaveValidator_2", "hrmp-hrcs-opplugin", new Object[0]), rowNum[0]));
                    }
                    if(Objects.isNull(entryindex)){
                        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行顺序不能为空 ",
                                "DimensionSaveValidator_3", "hrmp-hrcs-opplugin", new Object[0]), rowNum[0]));
                    }
                    rowNum[0]++;
                });
            }
        }
    }
}
