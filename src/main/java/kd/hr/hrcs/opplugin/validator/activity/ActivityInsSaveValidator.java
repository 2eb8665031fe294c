/*
 * Save validator for activity instances whose validate adds no errors, so every batch passes.
 */
package kd.hr.hrcs.opplugin.validator.activity;

import kd.bos.entity.validate.AbstractValidator;

public class ActivityInsSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
