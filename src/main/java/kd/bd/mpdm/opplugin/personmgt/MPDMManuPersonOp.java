package kd.bd.mpdm.opplugin.personmgt;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 生产人维护插件。
 */
public class MPDMManuPersonOp extends AbstractOperationServicePlugIn {
}
