/* Stand-in of the Kingdee Cosmic platform (kd.bos): a message of an operation. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
