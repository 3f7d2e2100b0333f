/*
 * Save operation plugin for standard BOMs. It loads the header and entry configured-code fields
 * onto the saved entities and registers BOMSaveValidator to check them during the save.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 标准BOM-保存操作插件
 */
public class BOMSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("configuredcode");
        // The entry-level key is loaded as well, so configured codes on rows are present along
        // with the header value.
        e.getFieldKeys().add("entryconfiguredcode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BOMSaveValidator());
    }

}
