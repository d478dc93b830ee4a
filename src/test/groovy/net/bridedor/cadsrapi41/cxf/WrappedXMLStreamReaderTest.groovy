/*
 * Checks that the wrapping stream reader hides namespaces from depth three on: e and b keep
 * theirs, while r and i come out with an empty namespace in their QName and a null namespace URI.
 */
package net.bridedor.cadsrapi41.cxf

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

import org.junit.Test

class WrappedXMLStreamReaderTest {

    @Test
    void elementsFromDepthThreeLoseTheirNamespace() {
        def xml = '<a:e xmlns:a="urn:a"><a:b><a:r><a:i/></a:r></a:b></a:e>'
        def reader = new WrappedXMLStreamReader(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)))
        def seen = []
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                seen << "${reader.getName().namespaceURI}|${reader.getName().localPart}|${reader.getNamespaceURI()}"
            }
        }
        assert seen == ['urn:a|e|urn:a', 'urn:a|b|urn:a', '|r|null', '|i|null']
    }
}
