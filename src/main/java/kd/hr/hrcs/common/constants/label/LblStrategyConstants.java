/*
 * Empty interface, contributing no constants or methods at all.
 */
package kd.hr.hrcs.common.constants.label;

public interface LblStrategyConstants {
}
