/* Stand-in of the Kingdee Cosmic platform (kd.bos): fills the referenced data of loaded objects. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType type);
}
