/*
 * Parses a JSON array string, such as selected entry ids, into a list of Longs.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * JSON工具
 */
public class JsonUtils {

    /**
     * JSON数组串（如选中分录id）转为Long列表；空串为空列表
     */
    public static List<Long> jsonToList(String json) {
        List<Long> list = new ArrayList<>(16);
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        for (Object item : JSONArray.parseArray(json)) {
            if (item != null) {
                // Each element is converted through its string form, so 5 and "5" both give 5L; a
                // non-numeric element makes Long.valueOf throw.
                list.add(Long.valueOf(item.toString()));
            }
        }
        return list;
    }
}
