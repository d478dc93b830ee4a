package net.bridedor.cadsrapi41

import gov.nih.nci.cadsr.domain.jaxb.EnumeratedValueDomain
import org.junit.Test

class WSClientHelperTest {

    WSClientHelper helper = StandInService.helper()
    WSClient wsClient = helper.wsClient

    @Test
    void clientDelegatesEveryCallToTheService() {
        def criteria = wsClient.create('gov.nih.nci.cadsr.domain.jaxb.Form')
        criteria.workflowStatusName = 'DRAFT NEW'
        // These three values come straight from the data file.
        assert wsClient.getVersion() == '4.1.0'
        assert wsClient.getRecordsPerQuery() == 100
        assert wsClient.getMaximumRecordsPerQuery() == 1000
        // Four stored forms have the status DRAFT NEW.
        assert wsClient.getTotalNumberOfRecords('gov.nih.nci.cadsr.domain.Form', criteria) == 4
        // Start index 1 skips the first of the four, leaving three, well within 100 records a
        // query.
        assert wsClient.query('gov.nih.nci.cadsr.domain.Form', criteria, 1).item.size() == 3
        // queryObject returns all four; they are compared as a set because order is not part of
        // the check.
        assert wsClient.queryObject('gov.nih.nci.cadsr.domain.Form', criteria).item*.id as Set == ['F4', 'F5', 'F6', 'F7'] as Set
        def source = wsClient.create('gov.nih.nci.cadsr.domain.jaxb.DataElement')
        source.id = 'DE1'
        assert wsClient.getAssociation(source, 'referenceDocumentCollection', 0).item*.name == ['Recipient sex']
    }

    @Test
    void aNullWsdlLocationIsRefused() {
        try {
            new WSClient(null)
            assert false
        } catch (AssertionError e) {
            assert e.message.contains('wsdlLocation != null')
        }
    }

    @Test
    void cdeReviewSchemeIsTheNhlbiOneWithItemsSortedByNameThenPublicID() {
        def scheme = helper.retrieveCdeReviewClassificationScheme()
        assert scheme.id == 'CS1'
        // Items come out as CSI3, CSI2, CSI1: by item name and then public ID, not by id.
        assert scheme.classSchemeClassSchemeItemCollection.item*.classificationSchemeItem*.id == ['CSI3', 'CSI2', 'CSI1']
    }

    @Test
    void releasedFormListHidesFormsWithoutProtocolOnlyWhenAskedAndAppendsTrialForms() {
        // Only with true is F2 left out; F3 is listed in both cases, although
        // retrieveFormList('RELEASED') below does not return it.
        assert helper.retrieveReleasedFormList(true)*.id == ['F1', 'F3']
        assert helper.retrieveReleasedFormList(false)*.id == ['F1', 'F2', 'F3']
    }

    @Test
    void draftNewFormsAreNhlbiOnesSortedByLongNamePublicIDAndVersion() {
        // Sorted by long name, public ID and version, the drafts come out in reverse id order.
        assert helper.retrieveDraftNewFormList()*.id == ['F7', 'F6', 'F5', 'F4']
        assert helper.retrieveFormList('RELEASED')*.id == ['F1', 'F2']
    }

    @Test
    void retrieveFormFillsTheWholeForm() {
        def form = StandInService.deepForm()
        assert form.longName.startsWith('1234 Revision 2.1')
        assert form.instruction.item*.id == ['I1']
        assert form.protocolCollection.item*.longName == ['BMT CTN 0101']
        // Modules come M2 then M1, so item[1] below is M1.
        assert form.moduleCollection.item*.id == ['M2', 'M1']
        def module = form.moduleCollection.item[1]
        assert module.instruction.item*.preferredDefinition == ['Normalized curation: maps to CDE 5003.']
        assert module.questionCollection.item*.id == ['Q1', 'Q2']
        def question = module.questionCollection.item[0]
        def dataElement = question.dataElement
        assert dataElement.dataElementConcept.longName == 'Recipient Sex'
        assert dataElement.definitionCollection.item*.text == ['The sex of the transplant recipient.']
        assert dataElement.designationCollection.item*.type == ['Abbreviation', 'Synonym']
        assert dataElement.referenceDocumentCollection.item[0].attachments.item*.name == ['sex-codes.pdf']
        // Only the enumerated subclass carries permissible values, filled through the
        // class-qualified part.
        assert dataElement.valueDomain instanceof EnumeratedValueDomain
        assert dataElement.valueDomain.valueDomainPermissibleValueCollection.item*.permissibleValue*.value == ['M', 'F']
        assert question.validValueCollection.item*.longName == ['Male', 'Female']
        assert question.validValueCollection.item[0].instruction.item*.id == ['I5']
        assert question.validValueCollection.item[1].valueDomainPermissibleValue.permissibleValue.valueMeaning.longName == 'Female'
        assert module.questionCollection.item[1].instruction.item*.id == ['I4']
    }

    @Test
    void progressAdvancesOncePerQuestionFromTheStepOfTheMaximum() {
        def monitor = new RecordingMonitor(250)
        helper.retrieveForm('F1', monitor)
        // With a maximum of 250 the step is 3, and the distinct values run 3, 4, 5, 6.
        assert monitor.values.unique() == [3, 4, 5, 6]
    }

    @Test
    void cancellingDiscardsTheRetrieval() {
        def monitor = new RecordingMonitor(250)
        // isCanceled turns true once the last recorded value is 4 or more.
        monitor.cancelAt = 4
        // A cancelled retrieval returns null, and progress stops at 4, so the helper checks for
        // cancelling as it advances.
        assert helper.retrieveForm('F1', monitor) == null
        assert monitor.values.max() == 4
    }

    @Test
    void schemeItemGetsItsDataElementsThroughHqlWithCurationDetails() {
        def monitor = new RecordingMonitor(100)
        def item = helper.retrieveClassSchemeClassSchemeItem('CSCSI1', monitor)
        assert item.classificationScheme.longName == 'NMDP: CDEs to review'
        assert item.classificationSchemeItem.longName == 'Zeta items'
        def links = item.administeredComponentClassSchemeItemCollection.item
        // The links hold DE1 and DE4, the data elements classified under this item.
        assert links*.dataElement*.id == ['DE1', 'DE4']
        def donorAge = links[1].dataElement
        // Derivations are present because the scheme item is retrieved with curation details.
        assert donorAge.dataElementDerivationCollection.item*.id == ['DED1']
        assert donorAge.valueDomain.represention.conceptDerivationRule.componentConceptCollection.item[0].concept.longName == 'Sex'
        def concept = donorAge.dataElementConcept.objectClass.conceptDerivationRule.componentConceptCollection.item[0]
        assert concept.componentlevel.id == 'CL1'
        assert concept.concept.semanticMetadata.item*.conceptCode == ['C25491']
        assert donorAge.dataElementConcept.conceptualDomain.longName == 'Transplantation'
        assert links[0].dataElement.valueDomain.valueDomainPermissibleValueCollection.item.size() == 2
        // A maximum of 100 gives a step of 2.
        assert monitor.values.unique() == [2, 3, 4]
    }
}
