/*
 * Supplies the CorporateSealCUD implementation for one e-sign service provider.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;

/**
 * 电子签服务商的服务工厂
 */
public interface ESignSrvFactory {
    CorporateSealCUD getCorporateSealCUD();
}
