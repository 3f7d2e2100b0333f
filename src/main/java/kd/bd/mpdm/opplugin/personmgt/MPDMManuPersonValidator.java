/*
 * Validator whose validate method is empty, so it adds no error messages.
 */
package kd.bd.mpdm.opplugin.personmgt;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 生产人维护校验类。
 */
public class MPDMManuPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
