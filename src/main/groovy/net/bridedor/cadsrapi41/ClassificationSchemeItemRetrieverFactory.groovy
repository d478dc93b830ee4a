/*
 * Maps a property name to a configured retriever for classification scheme data. Each recognised
 * name yields a Target for one entity type, with optional ordering and follow-up property names,
 * and every result is linked back to this factory before it is returned.
 */
package net.bridedor.cadsrapi41

class ClassificationSchemeItemRetrieverFactory extends RetrieverFactory {

    Object newRetriever(Object propertyName) {
        Object instance = null
        switch (propertyName) {
        case 'classificationScheme':
            instance = new Target('ClassificationScheme')
            instance.addPropertyName('classSchemeClassSchemeItemCollection')
            break
        case 'classificationSchemeItem':
            instance = new Target('ClassificationSchemeItem')
            break
        case 'classSchemeClassSchemeItem':
            instance = new Target('ClassSchemeClassSchemeItem')
            // Items are sorted by displayOrder, and id breaks ties, which keeps the order stable.
            instance.orderBy = ['displayOrder','id']
            instance.addPropertyName('classificationSchemeItem')
            break
        case 'classSchemeClassSchemeItemCollection':
            // The collection case reuses the single-item setup and then sets oneToMany, so both
            // cases share orderBy and the classificationSchemeItem follow-up.
            instance = newRetriever('classSchemeClassSchemeItem')
            instance.oneToMany = true
            break
        default:
            // There is no fallback to the base factory, so any name not listed here fails at once.
            throw new IllegalArgumentException('Unrecognized property name: ' + propertyName)
        }
        assert instance != null
        // For the collection case this runs twice on the same instance, once inside the nested
        // call and once here.
        instance.factory = this
        instance
    }

}
