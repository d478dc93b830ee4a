/*
 * Builds retrievers tuned for curation by taking the base factory's retriever for common component
 * types and adding more property names to it. Classification-scheme links are built from scratch:
 * each ClassSchemeClassSchemeItem pulls its scheme, its item and a one-to-many association of
 * administered components, and each of those pulls its data element. Any other name goes to the
 * base factory unchanged, so this class only adds to or overrides the listed cases.
 */
package net.bridedor.cadsrapi41

import javax.swing.ProgressMonitor

/**
 * A retriever factory pre-configured for curation purposes
 */
class CurationRetrieverFactory extends RetrieverFactory {

    /**
     * Both arguments may be left out; the null defaults are passed unchanged to the base
     * constructor.
     */
    CurationRetrieverFactory(ProgressMonitor progressMonitor=null, String progressClassName=null) {
        super(progressMonitor, progressClassName)
    }

    Object newRetriever(Object propertyName) {
        Object instance = null
        switch(propertyName) {
        case 'dataElement':
            // This takes the base configuration for the name and adds derivations to it, rather
            // than replacing it.
            instance = super.newRetriever(propertyName)
            instance.addPropertyName('dataElementDerivationCollection')
            break
        case 'dataElementConcept':
            instance = super.newRetriever(propertyName)
            instance.addPropertyName('conceptualDomain')
            instance.addPropertyName('objectClass')
            instance.addPropertyName('property')
            break
        case 'valueDomain':
            instance = super.newRetriever(propertyName)
            instance.addPropertyName('conceptualDomain')
            instance.addPropertyName('represention')
            // This property name has a class-name prefix joined by '::' and is passed to
            // addPropertyName exactly as written.
            instance.addPropertyName(
                'gov.nih.nci.cadsr.domain.jaxb.EnumeratedValueDomain::valueDomainPermissibleValueCollection')
            break
        case 'classSchemeClassSchemeItem':
            // This builds its own Target instead of calling super, so the base setup for this name
            // is not used here.
            instance = new Target('ClassSchemeClassSchemeItem')
            instance.orderBy = ['displayOrder','id']
            instance.addPropertyName('administeredComponentClassSchemeItemCollection')
            instance.addPropertyName('classificationScheme')
            instance.addPropertyName('classificationSchemeItem')
            break
        case 'administeredComponentClassSchemeItemCollection':
            // The association name is the property name itself, so the web-service call asks for
            // administeredComponentClassSchemeItemCollection.
            instance = new Association(propertyName)
            instance.oneToMany = true
            instance.addPropertyName('dataElement')
            break
        default:
            instance = super.newRetriever(propertyName)
        }
        assert instance != null
        // Assigned after any call to super, so the returned instance always points at this
        // curation factory, whatever super set.
        instance.factory = this
        instance
    }
	
}
