/*
 * Declares no constants or methods; referencing or implementing it adds nothing.
 */
package kd.hr.hrcs.bussiness.service.hismodel.model.constant;

public interface HisSystemConstants {
}
