/*
 * Builds a SOAP client for the caDSR 4.1 query service from a WSDL location and then forwards each
 * query call to the generated service port. The constructor does all the setup. It creates the
 * port, adds an inbound interceptor, and sets up the HTTP conduit with an unlimited connect
 * timeout and no chunking. It can also add HTTP basic credentials and a proxy server. Every later
 * method uses the port field set here.
 */
package net.bridedor.cadsrapi41

import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.WSQueryImpl
import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.WSQueryImplService
import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb.ArrayOfXsdAnyType

import net.bridedor.cadsrapi41.cxf.PostStaxInInterceptor

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.apache.cxf.configuration.security.AuthorizationPolicy
import org.apache.cxf.endpoint.Client
import org.apache.cxf.frontend.ClientProxy
import org.apache.cxf.transport.http.HTTPConduit
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy

/**
 * Client for the caDSR API 4.1 query web service.
 */
class WSClient {

	static Log log = LogFactory.getLog(WSClient.class)

	/**
	 * Stays null until the constructor finishes, and every delegate method below dereferences it.
	 */
	WSQueryImpl port = null

	WSClient(URL wsdlLocation =
	WSQueryImplService.WSDL_LOCATION,
	boolean useProxyServer = false,
	String proxyHost = null,
	String proxyPort = null,
	String proxyUser = null,
	String proxyPassword = null,
	boolean useHttpBasicAuthentication = false,
	String httpUser = null,
	String httpPassword = null
	)
	{
		// Groovy asserts are always checked, so a null location fails with an AssertionError
		// before any service object is built.
		assert wsdlLocation != null

		WSQueryImplService service = new WSQueryImplService(wsdlLocation)
		port = service.getCadsrapi41Service()

		// add interceptor
		Client client = ClientProxy.getClient(port)
		client.inInterceptors.add(new PostStaxInInterceptor())

		// The cast assumes the WSDL endpoint uses an HTTP transport.
		HTTPConduit conduit = (HTTPConduit) client.getConduit()

		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy()
		httpClientPolicy.setConnectionTimeout(0) // timeout until connect to server, 0 - unlimited
		httpClientPolicy.setAllowChunking(false) // disable chunked transfer encoding
		conduit.setClient(httpClientPolicy)

		if (useHttpBasicAuthentication) {
			// The conduit's authorization policy is changed in place rather than replaced.
			AuthorizationPolicy authPolicy = conduit.getAuthorization()
			authPolicy.setUserName(httpUser)
			authPolicy.setPassword(httpPassword)
		}

		if (useProxyServer) {
			// The policy read back here is the one installed above, so the proxy settings are
			// added to it.
			conduit.getClient().setProxyServer(proxyHost)
			int proxyPortNumber = 0
			try {
				proxyPortNumber = Integer.parseInt(proxyPort)
			} catch (NumberFormatException e) {
				log.error("Proxy port number: " + proxyPort, e)
			}
			conduit.getClient().setProxyServerPort(proxyPortNumber)

			conduit.getProxyAuthorization().setUserName(proxyUser)
			conduit.getProxyAuthorization().setPassword(proxyPassword)
		}
	}
	
	void initialize() {
	}

	// instantiates the named class through the thread's context class loader
	def create(String className) {
		return Thread.currentThread().getContextClassLoader().loadClass(className).newInstance()
	}

	/**
	 * Passes the arguments to the port unchanged and returns its result directly, as do the
	 * methods below.
	 */
	ArrayOfXsdAnyType query(String targetClassName, Object criteria, int startIndex) { 
		return port.query(targetClassName, criteria, startIndex)
	}

	int getTotalNumberOfRecords(String targetClassName, Object criteria) { 
		return port.getTotalNumberOfRecords(targetClassName, criteria)
	}
	
	int getRecordsPerQuery() { 
		return port.getRecordsPerQuery()
	}
	
	ArrayOfXsdAnyType getAssociation(Object source, String associationName, int startIndex) { 
		return port.getAssociation(source, associationName, startIndex)
	}
	
	ArrayOfXsdAnyType queryObject(String targetClassName, Object criteria) { 
		return port.queryObject(targetClassName, criteria)
	}
	
	int getMaximumRecordsPerQuery() { 
		return port.getMaximumRecordsPerQuery()
	}
	
	String getVersion() { 
		return port.getVersion()
	}

}
