/*
 * Empty interface: it declares no constants and no methods.
 */
package kd.hr.hrcs.common.constants.hismodel;

public interface HisEntityDependentConstants {
}
