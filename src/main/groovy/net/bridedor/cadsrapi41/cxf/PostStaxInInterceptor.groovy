/*
 * Runs in CXF's post-stream phase on inbound messages and replaces the message's XMLStreamReader
 * with a WrappedXMLStreamReader around it, so later interceptors see nested elements without
 * namespaces.
 */
package net.bridedor.cadsrapi41.cxf

import javax.xml.stream.XMLStreamReader

import org.apache.cxf.interceptor.Fault
import org.apache.cxf.interceptor.StaxInInterceptor
import org.apache.cxf.message.Message
import org.apache.cxf.phase.AbstractPhaseInterceptor
import org.apache.cxf.phase.Phase

public class PostStaxInInterceptor extends AbstractPhaseInterceptor<Message> {

	public PostStaxInInterceptor() {
		super(Phase.POST_STREAM)
		// Must run after StaxInInterceptor, which creates the XMLStreamReader that this
		// interceptor wraps.
		getAfter().add(StaxInInterceptor.class.getName())
	}

	// Replaces the message's XMLStreamReader with one that drops namespaces of nested elements
	public void handleMessage(Message message) throws Fault {
		WrappedXMLStreamReader reader = new WrappedXMLStreamReader(message.getContent(XMLStreamReader.class))
		assert reader != null
		message.setContent(XMLStreamReader.class, reader)
	}

}
