/* Stand-in of the Kingdee Cosmic platform (kd.bos): sequences of ids */
package kd.bos.orm.sequence;

public class SequenceReader {
}
