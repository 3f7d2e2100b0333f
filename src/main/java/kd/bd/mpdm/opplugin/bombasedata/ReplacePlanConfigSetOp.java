/*
 * Handles the "repconfig" list operation by opening the mpdm_bomrepconfig replacement settings
 * form in a modal window. The handler first queries for one enabled settings record. If a record
 * is found, the form opens it in edit status with a "view" custom parameter. If none is found, the
 * form opens blank in add-new status. No state is kept between calls.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 设置替代配置参数
 */
public class ReplacePlanConfigSetOp extends AbstractListPlugin {

   @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "repconfig" opens the form; the operation is not cancelled here, and other keys
        // pass through with no added behaviour.
        if("repconfig".equals(operateKey)){
            DynamicObject configSetObj = this.getEnabledConfigSet();
            this.showConfigSetForm(configSetObj);
        }
   }

    private void showConfigSetForm(DynamicObject configSetObj){
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        FormConfig formConfig = new FormConfig();
        formConfig.setHeight(new LocaleString("400px"));
        formConfig.setWidth(new LocaleString("1080px"));
        formConfig.setEntityTypeId("mpdm_bomrepconfig");
        baseShowParameter.setFormConfig(formConfig);
        baseShowParameter.setFormId("mpdm_bomrepconfig");
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("替代设置", "ReplacePlanConfigSetOp_0", "bd-mpdm-formplugin", new Object[0]));

        // Add-new is the default, used when the query found no enabled record.
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        if(Objects.nonNull(configSetObj)){
            // With an existing record, its id becomes the form's primary key, so the dialog loads
            // that record instead of creating another one.
            baseShowParameter.setPkId(configSetObj.getLong("id"));
            // The opened form receives the custom parameter "view" = TRUE; how it is used is up to
            // that form.
            baseShowParameter.setCustomParam("view",Boolean.TRUE);
            operationStatus = OperationStatus.EDIT;
        }
        baseShowParameter.setStatus(operationStatus);

        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
    }

   private DynamicObject getEnabledConfigSet(){
       // The enable flag is compared with the string "1"; QueryServiceHelper.queryOne returns null
       // when nothing matches, which sends showConfigSetForm down the add-new path.
       QFilter filter = new QFilter("enable","=","1");
       // Only id is read by the caller.
       return QueryServiceHelper.queryOne("mpdm_bomrepconfig", "id,createtime", new QFilter[]{filter});
   }
}
