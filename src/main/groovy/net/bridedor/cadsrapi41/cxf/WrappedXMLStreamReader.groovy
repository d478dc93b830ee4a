/*
 * Wraps an XMLStreamReader and uses the depth that DepthXMLStreamReader tracks to report names and
 * namespace URIs without a namespace at depth 3 or deeper, leaving shallower elements unchanged.
 */
package net.bridedor.cadsrapi41.cxf

import javax.xml.namespace.QName
import javax.xml.stream.XMLStreamReader

import org.apache.cxf.staxutils.DepthXMLStreamReader

public class WrappedXMLStreamReader extends DepthXMLStreamReader {

	public WrappedXMLStreamReader(XMLStreamReader reader) {
		super(reader)
	}

	// Elements at depth 3 or deeper are reported without a namespace
	protected boolean isUnqualifiedNamespaceRequired(int depth) {
		return depth >= 3
	}

	@Override
	public QName getName() {
		QName qn = super.getName()
		if (isUnqualifiedNamespaceRequired(getDepth()))
			// The two-argument QName also sets an empty prefix, so only the local part survives.
			qn = new QName("", qn.getLocalPart())
		return qn
	}

	@Override
	public String getNamespaceURI() {
		if (isUnqualifiedNamespaceRequired(getDepth()))
			return null
		else
			return super.getNamespaceURI()
	}

}
