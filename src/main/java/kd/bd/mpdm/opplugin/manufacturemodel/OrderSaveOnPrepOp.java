/*
 * Declares which header and entry fields the save operation loads into the production order data,
 * so that the validators and other plugins of the same operation can read them. Only the fields
 * named here are asked for on top of those the platform loads by default, so a new check that
 * reads another field must add its key.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生产订单：保存操作插件
 */
public class OrderSaveOnPrepOp extends AbstractOperationServicePlugIn {

    // 设置需要查询的数据包
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Keys without a prefix name header fields; keys that begin with treeentryentity name
        // fields of the order's entry collection.
        e.getFieldKeys().add("transactiontype");// 单据类型
        e.getFieldKeys().add("bomid");// BOM版本号
        e.getFieldKeys().add("planbegintime"); // 计划开工时间
        e.getFieldKeys().add("planendtime"); // 计划完工时间
        e.getFieldKeys().add("org");//生产组织
        e.getFieldKeys().add("expendbomtime"); //展开BOM时间
        e.getFieldKeys().add("qty"); //数量
        // 生产订单 保存检查
        e.getFieldKeys().add("billno"); // 单据编号
        e.getFieldKeys().add("bomid"); // BOM
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("inwardept");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("iscontrolqty");
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("biztype");

        // The creator and create time are loaded with the header fields, so the save checks can
        // read them as well.
        e.getFieldKeys().add("creator");// 创建人

        e.getFieldKeys().add("createtime");//创建时间
        // 分录entity
        e.getFieldKeys().add("treeentryentity.auxproperty");
        e.getFieldKeys().add("planbegintime");
        e.getFieldKeys().add("treeentryentity.replaceno");
        e.getFieldKeys().add("treeentryentity.processroute");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.material"); //物料
        e.getFieldKeys().add("treeentryentity.unit"); //单位
        e.getFieldKeys().add("treeentryentity.producedept");//生产部门
        e.getFieldKeys().add("treeentryentity.bomid");// BOM
        e.getFieldKeys().add("treeentryentity.qty"); //数量
        // 父/关联单据编号:父单据编号或关联单据编号
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("treeentryentity.sourcebilltype"); //来源单据类型
        e.getFieldKeys().add("treeentryentity.materielmasterid"); //物料版本

        e.getFieldKeys().add("treeentryentity.configuredcode"); //配置编码
        e.getFieldKeys().add("treeentryentity.tracknumber"); //跟踪号
        e.getFieldKeys().add("treeentryentity.bdproject"); //项目

        e.getFieldKeys().add("treeentryentity.planstatus"); //计划状态
        e.getFieldKeys().add("treeentryentity.pickstatus");//领料状态
        e.getFieldKeys().add("treeentryentity.taskstatus");//任务状态
        e.getFieldKeys().add("treeentryentity.bizstatus");//业务状态

        e.getFieldKeys().add("treeentryentity.manuversion");//制造版本号
        e.getFieldKeys().add("treeentryentity.ecnversion");//工程版本号

        e.getFieldKeys().add("treeentryentity.baseunit");//基本单位
        e.getFieldKeys().add("treeentryentity.baseqty");//基本数量
        e.getFieldKeys().add("treeentryentity.rcvinhighlimit");//入库上限
        e.getFieldKeys().add("treeentryentity.rcvinlowlimit");//入库下限

        // Work center and the auxiliary quantity and unit are loaded with the other entry
        // quantities for the save checks.
        e.getFieldKeys().add("treeentryentity.workcenter");
        e.getFieldKeys().add("treeentryentity.auxptyqty");
        e.getFieldKeys().add("treeentryentity.auxptyunit");

        e.getFieldKeys().add("treeentryentity.lot");
        e.getFieldKeys().add("treeentryentity.materielinv");
        e.getFieldKeys().add("treeentryentity.planpreparetime");
        e.getFieldKeys().add("treeentryentity.materialspread");
        e.getFieldKeys().add("treeentryentity.sourceentryseq");

        e.getFieldKeys().add("treeentryentity.pid");

        // These entry keys cover the source order and quality inspection settings, together with
        // the reporting quantity limits.
        e.getFieldKeys().add("treeentryentity.oprentryid");
        e.getFieldKeys().add("treeentryentity.srcorderentryid");
        e.getFieldKeys().add("treeentryentity.qualityorg");
        e.getFieldKeys().add("treeentryentity.isinspection");
        e.getFieldKeys().add("treeentryentity.isconreportqty");
        e.getFieldKeys().add("treeentryentity.repmaxqty");
        e.getFieldKeys().add("treeentryentity.repminqty");
        e.getFieldKeys().add("treeentryentity.sourcebillnumber");
        e.getFieldKeys().add("noextendbom");//是否展开BOM

        // These three keys name fields that OrderPlanScopeVal reads during save. The supply rule
        // decides which organization a material is looked up under, the entrusted department is
        // that organization for rule C, and the plan scope is filled when it is empty.
        e.getFieldKeys().add("planscope"); // 占位计划范围
        e.getFieldKeys().add("supplyrule"); // 供应策略
        e.getFieldKeys().add("entrustdept"); // 委托加工方
    }
}
