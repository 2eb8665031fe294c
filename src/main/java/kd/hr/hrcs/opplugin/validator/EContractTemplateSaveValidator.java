/*
 * Checks e-contract templates on save only. Every template must have a number and a name. The sign
 * type code then chooses the person-side checks, the enterprise-side checks, both for DOUBLESIGN,
 * or neither for any other type. Each missing field adds its own error, so one save can report
 * many problems together.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.common.constants.SignType;

@ExcludeFromJacocoGeneratedReport
public class EContractTemplateSaveValidator extends HRDataBaseValidator {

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
            validateAttrComm(dataEntity);

            // The stored code is turned into the SignType constant that drives the switch below.
            String signtype = (String) dataEntity.getValue("signtype");
            SignType signTypeByCode = SignType.getSignTypeByCode(signtype);
            switch (signTypeByCode) {
                case SINGLESIGNBYPERSON :
                    validateAttrByPerson(dataEntity);
                    break;
                case SINGLESIGNBYEN :
                    validateAttrByEn(dataEntity);
                    break;
                case DOUBLESIGN :
                    validateAttrByPerson(dataEntity);
                    validateAttrByEn(dataEntity);
                    break;
                // Sign types not listed here need only the common number and name checks.
                default:
                    break;
            }
        }
    }

    /**
     * 公共校验
     * @param dataEntity
     */
    private void validateAttrComm(ExtendedDataEntity dataEntity) {
        String number = (String) dataEntity.getValue("number");
        if (HRStringUtils.isEmpty(number)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写编码值", "DEContractTemplateSaveValidator_0",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        OrmLocaleValue name = (OrmLocaleValue) dataEntity.getValue("name");
        // The name fails if it is missing, has no locale entries, or its current-locale value is
        // empty. So a name filled in only for another language still fails.
        if(Objects.isNull(name) ||name.size()==0|| HRStringUtils.isEmpty(name.getLocaleValue())) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写名称值", "DEContractTemplateSaveValidator_1",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
    }


    private void validateAttrByPerson(ExtendedDataEntity dataEntity) {
        String keyworddouble = (String) dataEntity.getValue("keyworddouble");//个人签署位置
        if(HRStringUtils.isEmpty(keyworddouble)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择个人签署位置", "DEContractTemplateSaveValidator_4",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        // The offsets are checked only for null, so 0 is a valid value and only a missing offset
        // is rejected.
        Integer offsetxdouble = (Integer) dataEntity.getValue("offsetxdouble");
        if(offsetxdouble==null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写乙方签署坐标偏移量-X轴", "DEContractTemplateSaveValidator_5",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        Integer offsetydouble = (Integer) dataEntity.getValue("offsetydouble");
        if(offsetydouble==null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写乙方签署坐标偏移量-Y轴", "DEContractTemplateSaveValidator_6",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        String signidea = (String) dataEntity.getValue("signidea");
        if(HRStringUtils.isEmpty(signidea)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择个人签署意愿方式", "DEContractTemplateSaveValidator_10",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }

        // The legal-seal position is required only when corporateseal is set. With it unset, an
        // empty legalsealkey is accepted.
        String legalsealkey = (String) dataEntity.getValue("legalsealkey");
        boolean corporateseal = (Boolean) dataEntity.getValue("corporateseal");
        if(corporateseal&&HRStringUtils.isEmpty(legalsealkey)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写法人章签章位置", "DEContractTemplateSaveValidator_11",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
    }

    /**
     * 企业签署字段校验
     * @param dataEntity
     */
    private void validateAttrByEn(ExtendedDataEntity dataEntity) {
        // A missing seal type reference is the only failure checked here; the referenced record
        // itself is not inspected.
        DynamicObject sealTypeid = (DynamicObject) dataEntity.getValue("sealtypeid");
        if(sealTypeid==null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择企业印章类型", "EContractTemplateSaveValidator_1",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        String sealWay = (String) dataEntity.getValue("sealway");
        if(HRStringUtils.isEmpty(sealWay)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择企业印章加盖方式", "EContractTemplateSaveValidator_2",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        String keyword = (String) dataEntity.getValue("keyword");
        if(HRStringUtils.isEmpty(keyword)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择企业签署位置", "DEContractTemplateSaveValidator_7",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        // As on the person side, a zero offset passes and only a missing value adds an error.
        Integer offsetx = (Integer) dataEntity.getValue("offsetx");
        if(offsetx==null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写甲方签署坐标偏移量-X轴", "DEContractTemplateSaveValidator_8",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }
        Integer offsety = (Integer) dataEntity.getValue("offsety");
        if(offsety==null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写甲方签署坐标偏移量-Y轴", "DEContractTemplateSaveValidator_9",
                    "hrmp-hrcs-opplugin", new Object[0]));
        }

    }
}
