package kd.bd.mpdm.business.state;

import java.util.Map;
import java.util.Set;

/**
 * 状态流转服务。
 */
public interface StateService {

    /**
     * 按单据的状态流转方案校验操作。
     * @param operationKey 操作标识
     * @param pageBill 单据标识
     * @param ids 单据ID
     * @return "stateScheme"：单据的方案（List&lt;StateSchemeModel&gt;）；"errorList"：不允许执行的单据，
     *         每项含 "error_ids"（Set&lt;Long&gt;）与 "error_msg"
     */
    Map<String, Object> StateChange(String operationKey, String pageBill, Set<Long> ids);
}
