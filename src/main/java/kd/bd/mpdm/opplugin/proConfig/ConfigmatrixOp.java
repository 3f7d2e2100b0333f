/*
 * Sets up the save and submit operation for a configuration matrix bill. It asks the framework to
 * load the bill number, the feature entry's key flag and the matrix entry fields, then registers
 * ConfigmatrixVal, which reads those same fields by their short names from each entry row.
 */
package kd.bd.mpdm.opplugin.proConfig;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *
 * 配置矩阵操作插件 
 */
public class ConfigmatrixOp extends AbstractOperationServicePlugIn {
	
	private static final String NUMBER ="number";

    private static final String ENTRY_ENTRYKEY ="featureentry.entrykey";
    private static final String ENTRY_MATRIX_GROUP = "matrixentry.group";
    private static final String ENTRY_MATRIX_FEATURVALUEID ="matrixentry.featurevalueid";
    private static final String ENTRY_MATRIX_FEATURVALUE ="matrixentry.featurevalue";
    private static final String ENTRY_MATRIX_FEATURNAME ="matrixentry.featurevaluename";
    private static final String ENTRY_MATRIX_FEATURCOLID ="matrixentry.featurecolumnid";
    private static final String ENTRY_MATRIX_COLUMNNAME ="matrixentry.columnname";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads each of these fields, so each one must be listed here, in
		// entry.field form for fields that belong to an entry.
		e.getFieldKeys().add(NUMBER);
		
        e.getFieldKeys().add(ENTRY_ENTRYKEY);
        e.getFieldKeys().add(ENTRY_MATRIX_GROUP);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURVALUEID);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURVALUE);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURNAME);
        e.getFieldKeys().add(ENTRY_MATRIX_FEATURCOLID);
        e.getFieldKeys().add(ENTRY_MATRIX_COLUMNNAME);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	    // ConfigmatrixVal runs for this operation but acts only on the save and submit keys.
	    e.addValidator(new ConfigmatrixVal());
	}
}
