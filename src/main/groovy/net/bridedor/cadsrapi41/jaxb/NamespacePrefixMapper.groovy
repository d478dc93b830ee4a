/*
 * Gives a JAXB marshaller fixed namespace prefixes, mapping four known namespace URIs to short
 * prefixes. The same four URIs are also listed for up-front declaration unless the setter replaces
 * that list.
 */
package net.bridedor.cadsrapi41.jaxb

class NamespacePrefixMapper extends com.sun.xml.bind.marshaller.NamespacePrefixMapper {

    public NamespacePrefixMapper() {
        super()
    }

    final String CADSR_URI = "urn:domain.cadsr.nci.nih.gov"
    final String CADSRUML_URI = "urn:domain.umlproject.cadsr.nci.nih.gov"
    final String CADSRAPI_URI = "https://cadsrapi.nci.nih.gov/cadsrapi41/services/cadsrapi41Service"
    final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"

    String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        if (CADSR_URI.equals(namespaceUri))
            return "cadsr"

        if (CADSRUML_URI.equals(namespaceUri))
            return "cadsruml"

        if (CADSRAPI_URI.equals(namespaceUri))
            return "cadsrapi"

        if (XSI_URI.equals(namespaceUri))
            return "xsi"

        // Any other URI, null included, gets the marshaller's own suggestion unchanged, and
        // requirePrefix is not consulted.
        return suggestion
    }

    /**
     * This initialiser reads the constants above, so they must be declared first. The getter
     * returns this array itself, not a copy.
     */
    private String[] preDeclaredNamespaceUris =
                [CADSR_URI, CADSRUML_URI, CADSRAPI_URI, XSI_URI]

    @Override
    public String[] getPreDeclaredNamespaceUris() {
        return preDeclaredNamespaceUris
    }

    public void setPreDeclaredNamespaceUris(String ... uris) {
        preDeclaredNamespaceUris = uris
    }
}
