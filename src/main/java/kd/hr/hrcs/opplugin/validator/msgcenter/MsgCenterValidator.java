package kd.hr.hrcs.opplugin.validator.msgcenter;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 消息中心单据校验：沿用基础校验
 */
public class MsgCenterValidator extends HRDataBaseValidator {
}
