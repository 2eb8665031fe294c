/*
 * Defines a validator whose validate method adds no checks or errors.
 */
package kd.hr.hrcs.opplugin.validator.label;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class LabelSceneEditValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
    }

}
