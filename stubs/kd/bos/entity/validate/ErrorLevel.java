/* Stand-in of the Kingdee Cosmic platform (kd.bos): the level of a message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
