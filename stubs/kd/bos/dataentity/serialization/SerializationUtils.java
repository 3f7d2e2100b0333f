/* Stand-in of the Kingdee Cosmic platform (kd.bos): objects to JSON text and back, with their class names. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.addAccept("kd.bos.");
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteClassName);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type, CONFIG);
    }
}
