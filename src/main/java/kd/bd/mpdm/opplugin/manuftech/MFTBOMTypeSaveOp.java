/*
 * Save operation plugin that makes sure purpose, configtype and number are loaded with each
 * entity. It registers MFTBOMTypeSaveValidator, which runs in the operation's validation step on
 * that loaded data.
 */
package kd.bd.mpdm.opplugin.manuftech;

import kd.bd.mpdm.opplugin.manuftech.validator.MFTBOMTypeSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MFTBOMTypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("purpose");
        e.getFieldKeys().add("configtype");
        e.getFieldKeys().add("number");
    }

    /**
     * 操作校验事件。
     *
     * @param e 校验事件参数。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MFTBOMTypeSaveValidator());
    }
}
