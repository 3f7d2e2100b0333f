/*
 * Submits manufacturing BOMs built from row and bom fragments over seeded units, materials and
 * types. It checks entry quantities rounded to the entry unit's precision, the validation
 * messages, the success ids and the bill status.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/** Submit of pdm_mftbom: BOMSubmitValidator and BOMAuxpropertyValidator. */
public class BOMSubmitValidatorTest {

    /**
     * Unit 1 rounds half up and unit 2 rounds down, per their precision account codes. Material 7
     * uses auxiliary properties and has unit 1 as its base unit.
     */
    static final String DATA = "'bos_org':[{'id':100,'name':'总部'}],"
        + "'bd_measureunits':[{'id':1,'name':'个','precision':2,'precisionaccount':'1'},{'id':2,'name':'箱','precision':2,'precisionaccount':'2'}],"
        + "'bd_material':[{'id':5,'number':'P5'},{'id':6,'number':'C6'},{'id':7,'number':'AUX7','isuseauxpty':true,'baseunit':{'$ref':'bd_measureunits','id':1}},"
        + "{'id':8,'number':'P8'},{'id':9,'number':'P9'}],"
        + "'mpdm_bomtype':[{'id':20,'number':'T01','purpose':'A'},{'id':21,'number':'T02','purpose':'B'}]";

    static String row(long material, String more) {
        // A row defaults to entry type A and unit 1; more can override the unit, as the second row
        // of the first test does.
        return "{'entrymaterial':{'$ref':'bd_material','id':" + material + "},'entrytype':'A','entryunit':{'$ref':'bd_measureunits','id':1}" + more + "}";
    }

    static String bom(long id, long material, String more) {
        return "{'id':" + id + ",'number':'B" + id + "','createorg':{'$ref':'bos_org','id':100},'material':{'$ref':'bd_material','id':" + material
            + "},'type':{'$ref':'mpdm_bomtype','id':20}" + more + "}";
    }

    static JSONObject submit(String... boms) {
        // Ids 1 to 4 are always submitted, whichever BOMs are seeded.
        return BOMSaveValidatorTest.run("{'data':{" + DATA + ",'pdm_mftbom':[" + String.join(",", boms)
            + "]},'action':{'operation':'submit','entity':'pdm_mftbom','ids':[1,2,3,4]}}");
    }

    @Test
    public void goodBomGetsEntryQuantitiesAtTheUnitPrecision() {
        JSONObject out = submit(bom(1, 5, ",'entry':[" + row(6, ",'entryqtynumerator':2,'entryqtydenominator':3") + ","
            + row(6, ",'entryunit':{'$ref':'bd_measureunits','id':2},'entryqtynumerator':2,'entryqtydenominator':3") + "," + row(6, "") + "]"));
        assertEquals("[1]", out.getString("successIds"));
        DynamicObjectCollection rows = Store.get("pdm_mftbom", 1L).getDynamicObjectCollection("entry");
        // 2 / 3 = 0.666… gives 0.67 half up on unit 1 and 0.66 rounded down on unit 2.
        assertEquals("0.67", rows.get(0).getBigDecimal("entryqty").toPlainString());
        assertEquals("0.66", rows.get(1).getBigDecimal("entryqty").toPlainString());
        DynamicObject empty = rows.get(2);
        // A row without numerator and denominator gets 1 and 1, hence a quantity of 1.00 at
        // precision 2.
        assertEquals("1|1|1.00", empty.getString("entryqtynumerator") + "|" + empty.getString("entryqtydenominator") + "|" + empty.getString("entryqty"));
        // A successful submit leaves the BOM in status B.
        assertEquals("B", Store.get("pdm_mftbom", 1L).getString("billstatus"));
    }

    @Test
    public void emptyEntrySelfComponentAndLateValidDateEachGiveTheirMessage() {
        // BOM 1 has no entries, BOM 2's component is its own product 8, and BOM 3's invalid date
        // comes before its valid date.
        JSONObject out = submit(bom(1, 5, ",'entry':[]"), bom(2, 8, ",'entry':[" + row(8, "") + "]"),
            bom(3, 9, ",'entry':[" + row(6, ",'entryvaliddate':'2026-06-01','entryinvaliddate':'2026-01-01'") + "]"));
        assertEquals("[\"组件分录不能为空。\",\"组件分录第1行,组件编码[P8]与[产品编码]重复。\","
            + "\"组件分录第1行,失效日期[2026-01-01 00-00-00]<生效日期[2026-06-01 00-00-00]。\"]", out.getString("messages"));
    }

    @Test
    public void materialWithAuxiliaryPropertiesNeedsThemOnHeaderComponentAndCoProduct() {
        String cop = ",'iscoproduct':true,'copentry':[{'copentrymaterial':{'$ref':'bd_material','id':7},'copentrytype':'A',"
            + "'copentryunit':{'$ref':'bd_measureunits','id':1}}]";
        // Material 7 sits on BOM 1's header, BOM 2's second component and BOM 3's co-product, each
        // without an auxiliary value. BOM 4 uses type 21 with component 7 and is the only one that
        // passes.
        JSONObject out = submit(bom(1, 7, ",'entry':[" + row(6, "") + "]"), bom(2, 8, ",'entry':[" + row(6, "") + "," + row(7, "") + "]"),
            bom(3, 9, ",'entry':[" + row(6, "") + "]" + cop),
            bom(4, 5, ",'type':{'$ref':'mpdm_bomtype','id':21},'entry':[" + row(7, "") + "]"));
        assertEquals("[\"产品编码[AUX7]启用了辅助属性，请填写“辅助属性”。\",\"组件分录第2行,组件编码[AUX7]启用了辅助属性，请填写“辅助属性”。\","
            + "\"联副产品分录第1行,物料编码[AUX7]启用了辅助属性，请填写“辅助属性”。\"]", out.getString("messages"));
        assertEquals("[4]", out.getString("successIds"));
    }
}
