package net.bridedor.cadsrapi41

import gov.nih.nci.cadsr.domain.jaxb.Designation
import gov.nih.nci.cadsr.domain.jaxb.EnumeratedValueDomain
import gov.nih.nci.cadsr.domain.jaxb.ValueDomain
import org.junit.Test

class RetrieverRulesTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own helper, while the
     * service behind it is started only once.
     */
    WSClient wsClient = StandInService.helper().wsClient

    /**
     * Builds a Target for Designation with the given order keys; oneToMany defaults to false,
     * which is the single-result mode.
     */
    static Target target(List orderBy, boolean oneToMany = false) {
        def target = new Target('Designation')
        target.orderBy = orderBy
        target.oneToMany = oneToMany
        target.factory = new RetrieverFactory()
        return target
    }

    @Test
    void compareUsesTheFirstOrderByKeyThatDiffers() {
        def retriever = target(['name', 'id'])
        // The first key decides when it differs: A sorts before B whatever the ids.
        assert retriever.compare([name: 'A', id: 2], [name: 'B', id: 1]) < 0
        // The names are equal, so id decides and 2 sorts after 1.
        assert retriever.compare([name: 'A', id: 2], [name: 'A', id: 1]) > 0
        // Without order keys every pair compares equal.
        assert target(null).compare([id: 1], [id: 2]) == 0
    }

    @Test
    void resultIsTheSortedListForOneToManyAndTheSingleElementOtherwise() {
        def designations = ['2', '1'].collect { new Designation(id: it) }
        def many = target(['id'], true).computeRetrievalResult(wsClient, designations)
        // Several results come back wrapped in the service's array type, sorted by id.
        assert many.class.simpleName == 'ArrayOfXsdAnyType'
        assert many.item*.id == ['1', '2']
        // A single result is the very same object, not a copy.
        assert target(['id']).computeRetrievalResult(wsClient, designations.take(1)).is(designations[0])
        // No results in one-to-many mode give null rather than an empty array.
        assert target(['id'], true).computeRetrievalResult(wsClient, []) == null
        try {
            // Two results where one is expected fail the size() == 1 assert.
            target(['id']).computeRetrievalResult(wsClient, designations)
            assert false
        } catch (AssertionError e) {
            assert e.message.contains('size() == 1')
        }
    }

    @Test
    void classQualifiedPropertyIsFilledOnlyOnThatClass() {
        def retriever = new RetrieverFactory().newRetriever('valueDomain')
        // 'Class::property' names a property that exists only on that subclass of the retrieved
        // class.
        String part = 'gov.nih.nci.cadsr.domain.jaxb.EnumeratedValueDomain::valueDomainPermissibleValueCollection'
        def enumerated = new EnumeratedValueDomain(id: 'VD1')
        retriever.retrievePart(enumerated, part, wsClient)
        assert enumerated.valueDomainPermissibleValueCollection.item*.id == ['VDPV1', 'VDPV2']
        def plain = new ValueDomain(id: 'VD2')
        retriever.retrievePart(plain, part, wsClient)
        // On the base class the part is skipped instead of failing, and the bean gains no such
        // property.
        assert !plain.hasProperty('valueDomainPermissibleValueCollection')
    }

    @Test
    void valueDomainIsExpandedOnlyWhenTheFactoryIsAskedTo() {
        // Only the factory's third argument decides whether the value domain retriever includes
        // class-qualified parts.
        assert !new RetrieverFactory(null, null, false).newRetriever('valueDomain').propertyNameList.any { it.contains('::') }
        assert new RetrieverFactory(null, null, true).newRetriever('valueDomain').propertyNameList.any { it.contains('::') }
    }

    @Test
    void factoriesRefuseUnknownNames() {
        [new RetrieverFactory(), new ClassificationSchemeItemRetrieverFactory()].each { factory ->
            try {
                factory.newRetriever('noSuchProperty')
                assert false
            } catch (IllegalArgumentException e) {
                assert e.message == 'Unrecognized property name: noSuchProperty'
            }
        }
        try {
            // The classification scheme item factory also refuses dataElement, although the base
            // factory knows it.
            new ClassificationSchemeItemRetrieverFactory().newRetriever('dataElement')
            assert false
        } catch (IllegalArgumentException e) {
            assert e.message.endsWith('dataElement')
        }
    }

    @Test
    void curationFactoryAddsToTheBaseRetrieversAndKeepsItself() {
        def factory = new CurationRetrieverFactory()
        def base = new RetrieverFactory()
        // Curation appends the derivations to the base data element list and keeps the base order.
        assert factory.newRetriever('dataElement').propertyNameList ==
            base.newRetriever('dataElement').propertyNameList + ['dataElementDerivationCollection']
        assert factory.newRetriever('dataElementConcept').propertyNameList[-3..-1] == ['conceptualDomain', 'objectClass', 'property']
        def protocol = factory.newRetriever('protocol')
        assert protocol.propertyNameList == base.newRetriever('protocol').propertyNameList
        // The protocol retriever is unchanged but still holds the curation factory, not a base
        // one.
        assert protocol.factory.is(factory)
        assert factory.newRetriever('classSchemeClassSchemeItem').propertyNameList[0] == 'administeredComponentClassSchemeItemCollection'
    }

    @Test
    void progressStepIsOneHundredthOfTheMaximumPlusOneTruncated() {
        // The step is maximum / 100 + 1 in whole numbers: 500 gives 5 + 1 = 6, and 250 gives 2 + 1
        // = 3.
        assert new RetrieverFactory(new RecordingMonitor(500), null).progressAmount == 6
        assert new RetrieverFactory(new RecordingMonitor(250), null).progressAmount == 3
        // Without a monitor there is no step.
        assert new RetrieverFactory().progressAmount == null
    }
}
