/*
 * Runs on save only. For each entity it compares the single zone with the mulzone rows, and the
 * single workarea with the mulworkarea rows, matching by id. Each duplicate adds its own error, so
 * one entity can get two.
 */
package kd.bd.mpdm.opplugin.workcardinfo.validator;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
 *@Description: 保存时，校验作业路线中生产区域与多选生产区域、作业区域与多选作业区域是否有重复值
 */
public class MROCardRouteUpdateValidator extends AbstractValidator {

    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity dataEntityArr[] = dataEntities;
        for (int i = 0; i < dataEntityArr.length; i++) {
            DynamicObject dataEntity = dataEntityArr[i].getDataEntity();
            DynamicObject zone = dataEntity.getDynamicObject("zone");//生产区域
            DynamicObject workarea = dataEntity.getDynamicObject("workarea");//作业区域
            DynamicObjectCollection mulzone = dataEntity.getDynamicObjectCollection("mulzone");
            DynamicObjectCollection mulworkarea = dataEntity.getDynamicObjectCollection("mulworkarea");

            if ("save".equals(operate)) {
                // The four field captions come from mpdm_mrocardroute so the message names the
                // fields as the user sees them. %1$s and %3$s take the single-field and
                // multi-field captions, and %2$s takes the duplicated entry's name.
                Set<String> fieldSet = Sets.newHashSet("zone", "mulzone", "workarea", "mulworkarea");
                Map<String,String> queryNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet,"mpdm_mrocardroute");

                // A null single value or a null multi collection skips the check, so only an
                // actual selection can conflict.
                if (null != zone && null != mulzone && isMulContains(mulzone, zone)) {
                    String zoneName =  zone.getLocaleString("name").getLocaleValue();
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s%2$s与%3$s重复，请修改。", "MROCardRouteUpdateValidator_2","bd-mpdm-opplugin" ),  queryNameMap.get("zone"),zoneName, queryNameMap.get("mulzone") ));
                }

                if (null != workarea && null != mulworkarea && isMulContains(mulworkarea, workarea)) {
                    String workAreaName = workarea.getLocaleString("name").getLocaleValue();
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%1$s%2$s与%3$s重复，请修改。", "MROCardRouteUpdateValidator_2","bd-mpdm-opplugin" ),  queryNameMap.get("workarea"),workAreaName, queryNameMap.get("mulworkarea") ));

                }
            }
        }
    }

    /**
     * Reads each row's fbasedataid and returns true on the first row whose referenced id equals
     * the given object's id. Rows with no referenced object are skipped, and an empty collection
     * returns false. Example: zone id 100 with rows pointing to 200 and 100 returns true on the
     * second row.
     */
    public boolean isMulContains(DynamicObjectCollection mulDOC, DynamicObject dynamicObject) {
        long id = dynamicObject.getLong("id");
        for (DynamicObject mulDo : mulDOC) {
            DynamicObject fbase = (DynamicObject) mulDo.get("fbasedataid");
            if (null != fbase) {
                long fbaseId = fbase.getLong("id");
                if (id == fbaseId) {
                    return true;
                }
            }
        }
        return false;
    }

}
