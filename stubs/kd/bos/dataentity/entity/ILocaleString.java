/* Stand-in of the Kingdee Cosmic platform (kd.bos): a text in several languages. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);
}
