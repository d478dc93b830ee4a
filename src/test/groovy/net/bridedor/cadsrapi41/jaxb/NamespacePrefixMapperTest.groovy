/*
 * Checks that the four known namespaces get their fixed prefixes, and that any other namespace,
 * null included, gets the suggested prefix unchanged.
 */
package net.bridedor.cadsrapi41.jaxb

import org.junit.Test

class NamespacePrefixMapperTest {

    @Test
    void knownNamespacesGetFixedPrefixesOthersTheSuggestion() {
        def mapper = new NamespacePrefixMapper()
        assert ['urn:domain.cadsr.nci.nih.gov', 'urn:domain.umlproject.cadsr.nci.nih.gov',
                'https://cadsrapi.nci.nih.gov/cadsrapi41/services/cadsrapi41Service',
                'http://www.w3.org/2001/XMLSchema-instance', 'urn:other', null].collect {
            mapper.getPreferredPrefix(it, 'ns1', true)
        } == ['cadsr', 'cadsruml', 'cadsrapi', 'xsi', 'ns1', 'ns1']
    }
}
