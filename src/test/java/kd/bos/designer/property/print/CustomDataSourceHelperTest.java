/*
 * Checks two static helpers of CustomDataSourceHelper. One turns a data source DynamicObject into
 * JSON and back; the other maps a data source type code to the id of its editor form. Both tests
 * run on a reset TestKit session and seed no rows.
 */
package kd.bos.designer.property.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.testkit.TestKit;

/** A data source object through its JSON, and the editor form of each data source type. */
public class CustomDataSourceHelperTest {

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
    }

    @Test
    public void dataSourceRoundTripsThroughJson() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_entityobject");
        DynamicObject ds = new DynamicObject(type);
        ds.set("id", "ds1");
        ds.set("number", "sales");
        // The constructor's value is expected back from getLocaleValue, and en_US is added as a
        // second language, so the round trip must keep both.
        LocaleString name = new LocaleString("销售");
        name.put("en_US", "Sales");
        ds.set("name", name);

        DynamicObject back = CustomDataSourceHelper.toDynamicObject(CustomDataSourceHelper.toDynamicObjectJson(ds), type);
        assertEquals("ds1", back.getPkValue());
        assertEquals("sales", back.getString("number"));
        ILocaleString backName = (ILocaleString) back.get("name");
        assertEquals("销售", backName.getLocaleValue());
        assertEquals("Sales", backName.get("en_US"));
    }

    @Test
    public void editorFormOfEachDataSourceType() {
        assertEquals("ide_editdatasource", CustomDataSourceHelper.getEntityId("1"));
        assertEquals("ide_editcustomdatasource", CustomDataSourceHelper.getEntityId("2"));
        assertEquals("ide_dsrelationship", CustomDataSourceHelper.getEntityId("3"));
        // Codes "1" to "3" each map to an editor form, and "4" is expected to give null.
        assertNull(CustomDataSourceHelper.getEntityId("4"));
    }
}
