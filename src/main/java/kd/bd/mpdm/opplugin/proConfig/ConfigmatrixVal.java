/*
 * Validates configuration matrix bills before they are stored. validate picks the checks by
 * operation key: save runs saveVal, submit runs saveVal and then submitVal, and any other key adds
 * no errors. saveVal checks that a non-empty feature entry has at least one key feature. Only if
 * that passes does it check that no value repeats within one matrix column of one group. submitVal
 * rejects bills whose feature and matrix entries are both empty. Each failure is added as an error
 * message on the ExtendedDataEntity and names the bill number.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * 配置矩阵保存验证插件
 */
public class ConfigmatrixVal extends AbstractValidator {
	
	/**
	 * Entry names. Inside each entry row, fields are read by the short keys below, not by the
	 * dotted keys that the operation plugin requests.
	 */
	private static final String ENTRY_FEATURE = "featureentry";
	private static final String ENTRY_MATRIX = "matrixentry";
	
	private static final String NUMBER ="number";

    private static final String ENTRY_ENTRYKEY ="entrykey";
    private static final String ENTRY_MATRIX_GROUP = "group";
    private static final String ENTRY_MATRIX_FEATURVALUEID ="featurevalueid";
    private static final String ENTRY_MATRIX_FEATURVALUE ="featurevalue";
    private static final String ENTRY_MATRIX_FEATURNAME ="featurevaluename";
    private static final String ENTRY_MATRIX_FEATURCOLID ="featurecolumnid";
    private static final String ENTRY_MATRIX_COLUMNNAME ="columnname";
    
    @Override
	public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        switch(operate){	        	
	        case "save":
	        	saveVal(dataEntities);
	            break;
	        case "submit":
	        	// Submit repeats the save checks first, so a submitted bill must meet both sets of
	        	// rules.
	        	saveVal(dataEntities);
	        	submitVal(dataEntities);
	        	break;
	        default: 
	    }
	}

	private void submitVal(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null) {
			return;
		}
        for(int i = 0 ; i < dataEntities.length; i ++){	
        	DynamicObject dataEntity = dataEntities[i].getDataEntity();
        	if (dataEntity == null) {
				break;
			}
        	String number = dataEntity.getString(NUMBER);
        	
        	//1、特征和配置矩阵行不能都为空 
        	DynamicObjectCollection featureEntryDOC =dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
        	DynamicObjectCollection matrixEntryDOC =dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
        	// A null collection counts as empty, so this error fires only when neither entry has
        	// any row; one row in either entry is enough.
        	if((featureEntryDOC==null || featureEntryDOC.isEmpty())
        			&& (matrixEntryDOC== null || matrixEntryDOC.isEmpty())) {
        		this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("配置矩阵[%1$s]的【特征】或【配置矩阵】不能为空。", "ConfigmatrixVal_0", "bd-mpdm-opplugin", new Object[0]),number));
                continue;
        	}
        }
	}
	   
	private void saveVal(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null) {
			return;
		}
        for(int i = 0 ; i < dataEntities.length; i ++){	
        	DynamicObject dataEntity = dataEntities[i].getDataEntity();
        	if (dataEntity == null) {
				break;
			}
        	String number = dataEntity.getString(NUMBER);
        	
        	//1、特征至少一个关键特征 
        	DynamicObjectCollection featureEntryDOC =dataEntity.getDynamicObjectCollection(ENTRY_FEATURE);
        	if(featureEntryDOC!=null) {
        		// A failed key-feature check skips the matrix check for this bill, so saveVal
        		// reports at most one of these two errors per bill.
        		if(!checkEntryKey(dataEntities[i],number,featureEntryDOC)){
        			continue;
        		}
        	}
        	
        	//2、配置矩阵行不能重复
        	DynamicObjectCollection matrixEntryDOC =dataEntity.getDynamicObjectCollection(ENTRY_MATRIX);
        	if(matrixEntryDOC!=null) {
        		if(!checkEntryMatrixVal(dataEntities[i],number,matrixEntryDOC)){
        			continue;
        		}
        	}
        }
	}
	
	/**
	 * 配置矩阵的有效性验证
	 * @param dataEntity
	 * @param number 配置矩阵编码
	 * @param matrixEntryDOC 配置矩阵分录
	 */
	private boolean checkEntryMatrixVal(ExtendedDataEntity dataEntity, String number, DynamicObjectCollection matrixEntryDOC) {
		if (matrixEntryDOC == null) {
			return true;
		}
		
		boolean flag = true;
		
		//1、同矩阵组中，矩阵列中不能有重复的值
		//Map<Group,Map<列ID，Set<矩阵值>>>
		Map<String,Map<Long,Set<String>>> groupValMap =new HashMap<String,Map<Long,Set<String>>>(8);
		for(DynamicObject matrixEntryDO:matrixEntryDOC){
			String group =matrixEntryDO.getString(ENTRY_MATRIX_GROUP);
			Map<Long,Set<String>> columnMap = groupValMap.getOrDefault(group,new HashMap<Long,Set<String>>(8));
			DynamicObject featureColumDO = matrixEntryDO.getDynamicObject(ENTRY_MATRIX_FEATURCOLID); 
        	// Rows with no column reference all share column id 0, so their values are compared
        	// with each other.
        	Long featureColumnID = 0L; 
        	String featureType = "";
        	if(featureColumDO!=null){
        		featureColumnID = featureColumDO.getLong("id"); 
        		featureType = featureColumDO.getString("featuretype");
        	}
        	
			Long featureValueID =matrixEntryDO.getLong(ENTRY_MATRIX_FEATURVALUEID);
			String featureValue =matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE);
			// Feature type A is compared without regard to case by lowercasing the value before
			// the lookup. With values Red and then red in one column, the second finds red already
			// present and gets the case-insensitive message. With any other type, the two values
			// stay distinct.
			if(StringUtils.equals("A", featureType)
					&&StringUtils.isNotEmpty(featureValue)) {
				featureValue = featureValue.toLowerCase();
			}
			String featureName =matrixEntryDO.getString(ENTRY_MATRIX_FEATURNAME);
			String featureColumn =matrixEntryDO.getString(ENTRY_MATRIX_COLUMNNAME);
			Set<String> valueSet =columnMap.getOrDefault(featureColumnID,new HashSet<String>(8));
			// Empty values are never treated as duplicates, although they are still added to the
			// set below. The messages quote the value as entered, not the lowercased form.
			if(StringUtils.isNotEmpty(featureValue) && valueSet.contains(featureValue)) {//存在重复值
				if(!StringUtils.equals("A", featureType)) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("配置矩阵[%1$s]的矩阵列[%2$s]中特征值[%3$s]不能重复。", "ConfigmatrixVal_1", "bd-mpdm-opplugin", new Object[0]),number,featureColumn,matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
				}else{
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("配置矩阵[%1$s]的矩阵列[%2$s]中特征值[%3$s]不能重复（不区分大小写）。", "ConfigmatrixVal_2", "bd-mpdm-opplugin", new Object[0]),number,featureColumn,matrixEntryDO.getString(ENTRY_MATRIX_FEATURVALUE)));
				}
				flag = false;
				// Checking stops at the first duplicate, so this method reports at most one error
				// per bill.
				break;
			}
			else {
				valueSet.add(featureValue);   
				columnMap.put(featureColumnID, valueSet);  
				groupValMap.put(group, columnMap);  
			}
		}
		
		return flag;
	}

	/**
	 * 特征有效性验证
	 * @param dataEntity
	 * @param number 配置矩阵编码
	 * @param featureEntryDOC 配置特征分录
	 */
	private boolean checkEntryKey(ExtendedDataEntity dataEntity, String number, DynamicObjectCollection featureEntryDOC) {
		boolean valid = true;
		//关键特征
		if(featureEntryDOC!=null && !featureEntryDOC.isEmpty()) {
			int count =0;
			for(DynamicObject featureDO :featureEntryDOC) {
				// Null rows are skipped and not counted. The error fires when no non-null row has
				// the key flag set.
				if(featureDO==null) {
					continue;
				}
				
	        	boolean entryKey = featureDO.getBoolean(ENTRY_ENTRYKEY);            	
	        	if(entryKey) {
	        		count++;            		
	        	}
			}
			if(count==0) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("配置矩阵[%1$s]的特征中至少有一个关键特征。", "ConfigmatrixVal_3", "bd-mpdm-opplugin", new Object[0]),number));
				valid = false;
			}
		}
		return valid;
	}

}
