package kd.bd.mpdm.opplugin.ordermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.opplugin.ordermerge.validator.MergeOrderCheckHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Runner;

public class MergeOrderCheckHelperTest {

    private static DynamicObject stock(String billno, long product, String rowFields) {
        return Runner.toObject(EntityMetadataCache.getDataEntityType("pom_mftstock"), JSON.parseObject("{'billno':'"
            + billno + "','billstatus':'C','productid':" + ref(product) + ",'stockentry':[{'seq':1,'materialid':" + ref(301) + ","
            + "'qtytype':'A','useratio':100," + rowFields + "},{'seq':2,'materialid':" + ref(302) + ",'qtytype':'A'}]}"));
    }

    private static String ref(long id) {
        return "{'$ref':'bd_material','id':" + id + "}";
    }

    private static String refused(DynamicObject... stocks) {
        try {
            MergeOrderCheckHelper.checkStock(stocks);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void listsThatAgreeMergeAndDifferingListsAreRefused() {
        String same = "'qtynumerator':2,'qtydenominator':1,'demanddate':'2026-03-01'";
        assertEquals(null, refused(stock("MS-1", 201, same), stock("MS-2", 201, same)));
        assertEquals("组件清单[MS-2]合并单失败:组件明细分录第[1]行分子不一致。",
            refused(stock("MS-1", 201, same), stock("MS-2", 201, same.replace("'qtynumerator':2", "'qtynumerator':3"))));
        assertEquals("组件清单[MS-2]合并单失败:组件明细分录第[1]行需求时间不一致。",
            refused(stock("MS-1", 201, same), stock("MS-2", 201, same.replace("03-01", "03-02"))));
        assertEquals("组件清单[MS-2]合并单失败:产品编号不一致。",
            refused(stock("MS-1", 201, same), stock("MS-2", 202, same)));
        // a single list has nothing to compare with
        assertEquals(null, refused(stock("MS-1", 201, same)));
    }
}
