/*
 * Saves a snapshot of a work card into mpdm_mrocardphoto, copying its key, number, name, version
 * and creating org, stamped with the current user and the current time.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 作业卡片影像：保存卡片当时的编码、名称、版本等，作为一条影像记录（mpdm_mrocardphoto）。
 */
public class MroCardGeneratePhotoUtils {

    public static final String PHOTO_ENTITY = "mpdm_mrocardphoto";

    private MroCardGeneratePhotoUtils() {
    }

    public static void generateHistory(DynamicObject card) {
        DynamicObject photo = BusinessDataServiceHelper.newDynamicObject(PHOTO_ENTITY);
        photo.set("cardid", card.getPkValue());
        photo.set("number", card.getString("number"));
        photo.set("name", card.getString("name"));
        photo.set("cardversion", card.getString("cardversion"));
        photo.set("createorg", card.getDynamicObject("createorg"));
        photo.set("creator", RequestContext.get().getCurrUserId());
        photo.set("createtime", new Date());
        // Each call saves a new record at once, so calling it twice for one card leaves two
        // snapshots.
        SaveServiceHelper.save(new DynamicObject[]{photo});
    }
}
