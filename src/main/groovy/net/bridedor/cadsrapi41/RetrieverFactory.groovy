/*
 * Builds and configures retriever objects for named properties of caDSR domain classes. The single
 * switch maps each property name to a Target or an Association and sets its target class,
 * one-to-many flag, sort order and property names. Many cases first call newRetriever for a
 * simpler case and then override or extend that configuration, so shared settings such as the
 * administeredComponent ordering and collections are inherited. Most of the property names added
 * are themselves keys of the switch, so the configuration forms a tree of nested retrievers. The
 * constructor's progress settings and expandValueDomain are kept on the factory, which is attached
 * to every instance returned.
 */
package net.bridedor.cadsrapi41

import javax.swing.ProgressMonitor

class RetrieverFactory {

	def progressMonitor	// javax.swing.ProgressMonitor
	def progressClassName
	/**
	 * Progress shown on the monitor, counted up by the retrievers from a start derived from the
	 * monitor's maximum; it stays null when no monitor is given.
	 */
	def progressAmount	
	/**
	 * Read only by the valueDomain case, so it must be set before valueDomain retrievers are
	 * requested.
	 */
	Boolean expandValueDomain	= false
	
	RetrieverFactory() {
		// Delegates with both values null, which leaves progressAmount null.
		this(null, null)
	}
	
	RetrieverFactory(ProgressMonitor progressMonitor, String progressClassName) {
		this.progressMonitor  = progressMonitor
		this.progressClassName 	= progressClassName
		// Groovy truth here amounts to a non-null check on the monitor.
		if (progressMonitor)
			// Groovy int division gives a decimal that the cast truncates: a maximum of 500 gives
			// 5 + 1 = 6, a maximum of 250 gives 2.5 + 1 = 3.5, which becomes 3, and a maximum of 0
			// gives 1.
			progressAmount  = (int) (progressMonitor.maximum / 100 + 1)
	}
	
	RetrieverFactory(ProgressMonitor progressMonitor, String progressClassName, Boolean expandValueDomain) {
		// Runs the two-argument constructor first, so progressAmount is computed before the flag
		// is stored.
		this(progressMonitor, progressClassName)
		this.expandValueDomain = expandValueDomain
	}
	
	/**
	 * Returns a fresh instance on every call, so callers can change it without affecting other
	 * retrievers. Recursive calls only reach cases that end in a direct Target or Association, so
	 * the recursion terminates.
	 */
	def newRetriever(propertyName) {
		def instance = null
		switch (propertyName) {
        case "administeredComponent":
			instance = new Target('AdministeredComponent')
			instance.orderBy   	= ['publicID', 'version'] // FIXME - Do we want version ASCENDING or DESCENDING?
			instance.addPropertyName('definitionCollection')
			instance.addPropertyName('designationCollection')
			instance.addPropertyName('referenceDocumentCollection')
			break
			
		case "administeredComponentClassSchemeItemCollection":
		    instance = new Association(propertyName)
			instance.oneToMany		= true
			instance.addPropertyName('classSchemeClassSchemeItem')
			break
			
		case "administeredComponentCollection":
			// Collection variants reuse the single-item configuration and only switch on
			// oneToMany.
			instance = newRetriever('administeredComponent')
			instance.oneToMany	= true
			break
			
		case "attachments":
		    instance = new Target('ReferenceDocumentAttachment')
            instance.oneToMany   = true
			break
			
		// Retrievers based on another retriever's configuration
		case "classificationScheme":
			// Keeps the publicID/version ordering and the definition, designation and
			// reference-document properties, and swaps only the class name.
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ClassificationScheme'
			break
			
		case "classificationSchemeItem":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ClassificationSchemeItem'
			break
			
		case "classSchemeClassSchemeItem":
            instance = new Target('ClassSchemeClassSchemeItem')
            instance.orderBy    = ['displayOrder', 'id']
			instance.addPropertyName('classificationScheme')
			break
			
		case "componentConcept":
		    instance = new Target('ComponentConcept')
			instance.addPropertyName('componentlevel')
			instance.addPropertyName('concept')
			break
			
		case "componentConceptCollection":
			instance = newRetriever('componentConcept')
			instance.oneToMany	= true
			break
			
		case "componentlevel":
		    instance = new Target('ComponentLevel')
			break
			
		case "concept":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'Concept'
			instance.addPropertyName('semanticMetadata')
			break
			
		case "conceptDerivationRule":
		    instance = new Target('ConceptDerivationRule')
			instance.addPropertyName('componentConceptCollection')
			break
			
		case "conceptualDomain":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ConceptualDomain'
			instance.addPropertyName('conceptDerivationRule')
			break
			
		case "dataElement":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'DataElement'
			instance.addPropertyName('dataElementConcept')
			instance.addPropertyName('valueDomain')
			break
			
		case "dataElementConcept":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'DataElementConcept'
			break
			
		case "dataElementDerivation":
			instance = new Target('DataElementDerivation')
			break
			
		case "dataElementDerivationCollection":
			instance = newRetriever('dataElementDerivation')
			instance.oneToMany	= true
			break
			
		case "definitionCollection":
			instance = new Target('Definition')
            instance.oneToMany   = true
            instance.orderBy    = ['type', 'id']
			break
		
		case "designationCollection":
			instance = new Target('Designation')
            instance.oneToMany   = true
            instance.orderBy    = ['type', 'name', 'id']
			break

		case "form":
			// Chains form to formElement to administeredComponent, so a form also carries
			// instruction plus the administeredComponent properties.
			instance = newRetriever('formElement')
			instance.targetClassName = 'Form'
            instance.addPropertyName('moduleCollection')
            instance.addPropertyName('protocolCollection')
			break
			
		case "formCollection":
			instance = newRetriever('form')
			instance.oneToMany   = true
			break
			
		case "formElement":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'FormElement'
			instance.addPropertyName('instruction')
			break
			
		case "instruction":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'Instruction'
			// Unlike the other administeredComponent derivatives, instruction is one-to-many and
			// sorts by type first.
			instance.oneToMany	= true
            instance.orderBy    = ['type', 'publicID', 'version']
			break
			
		case "module":
			instance = newRetriever('formElement')
			instance.targetClassName = 'Module'
            instance.orderBy    = ['displayOrder', 'publicID', 'version']
            instance.addPropertyName('questionCollection')
			break
			
		case "moduleCollection":
			instance = newRetriever('module')
			instance.oneToMany	= true
			break
			
		case "objectClass":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ObjectClass'
			instance.addPropertyName('conceptDerivationRule')
			break

		case "permissibleValue":
			instance = new Target('PermissibleValue')
			instance.addPropertyName('valueMeaning')
			break
			
		case "property":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'Property'
			instance.addPropertyName('conceptDerivationRule')
			break
		
		case "protocol":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'Protocol'
			break			
		
		case "protocolCollection":
			instance = newRetriever('protocol')
			instance.oneToMany	= true
			break			
		
		case "question":
			// Replaces the inherited ordering with displayOrder, publicID and version.
			instance = newRetriever('formElement')
			instance.targetClassName = 'Question'
			instance.orderBy	= ['displayOrder', 'publicID', 'version']
			instance.addPropertyName('dataElement')
			instance.addPropertyName('validValueCollection')
			break
			
		case "questionCollection":
			instance = newRetriever('question')
			instance.oneToMany	= true
			break
			
		case "referenceDocumentCollection":
			// An Association is named after the property itself, whereas a Target is named after a
			// class.
			instance = new Association(propertyName)
			instance.oneToMany	= true
            instance.orderBy    = ['displayOrder', 'type', 'name', 'id']
			instance.addPropertyName('attachments')
			break

		case "represention":
			// Starts a Target directly instead of recursing, so it does not get the
			// administeredComponent ordering or properties.
			instance = new Target('AdministeredComponent')
			instance.targetClassName = 'Representation'
			instance.addPropertyName('conceptDerivationRule')
			break

		case "semanticMetadata":
			instance = new Association('semanticMetadata')
            instance.oneToMany	= true
			break
			
		case "validValueCollection":
			// Built from formElement, so it also inherits the instruction property.
			instance = newRetriever('formElement')
			instance.targetClassName = 'ValidValue'
			instance.oneToMany	= true
            instance.orderBy   	= ['displayOrder', 'publicID', 'version']
			instance.addPropertyName('valueDomainPermissibleValue')
			break
			
		case "valueDomain":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ValueDomain'
			// The added name carries a fully qualified class prefix and does not match any case
			// key.
			if (expandValueDomain) {
				instance.addPropertyName('gov.nih.nci.cadsr.domain.jaxb.EnumeratedValueDomain::valueDomainPermissibleValueCollection')
			}
			break
			
		case "valueDomainPermissibleValue":
		    instance = new Target('ValueDomainPermissibleValue')
			instance.addPropertyName('permissibleValue')
			break
			
		case "valueDomainPermissibleValueCollection":
			instance = newRetriever('valueDomainPermissibleValue')
			instance.oneToMany	= true
			break
			
		case "valueMeaning":
			instance = newRetriever('administeredComponent')
			instance.targetClassName = 'ValueMeaning'
			break
			
		default:
			// Unknown names fail fast here instead of returning null.
			throw new IllegalArgumentException("Unrecognized property name: "+propertyName)
		}
		assert instance != null
		// Set after the switch so every path, including the recursive ones, ends with the instance
		// bound to this factory.
		instance.factory = this
		
		return instance
	}
}
