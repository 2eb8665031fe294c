package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 企业印章页面
 */
public interface ESignCOSealEditPage {
}
