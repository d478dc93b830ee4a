/*
 * STAND-IN, not the caDSR: a small caDSR API 4.1 query service, the generated port type WSQueryImpl
 * published with CXF's Jetty transport on localhost. Every answer is computed from the request and
 * the data file (StandInData). Start it with: QueryServiceStandIn [port], default 8080; the client
 * then reads http://localhost:PORT/cadsrapi41/services/cadsrapi41Service?wsdl.
 */
package standin

import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.WSQueryImpl
import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb.ArrayOfXsdAnyType

import javax.jws.WebService
import javax.xml.ws.Endpoint

@WebService(endpointInterface = 'gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.WSQueryImpl',
    serviceName = 'WSQueryImplService', portName = 'cadsrapi41Service',
    targetNamespace = 'https://cadsrapi.nci.nih.gov/cadsrapi41/services/cadsrapi41Service',
    wsdlLocation = 'classpath:wsdl/cadsrapi41.wsdl')
class QueryServiceStandIn implements WSQueryImpl {

    StandInData data = StandInData.get()

    static Endpoint start(int port) {
        return Endpoint.publish('http://localhost:' + port + '/cadsrapi41/services/cadsrapi41Service',
            new QueryServiceStandIn())
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 8080
        start(port)
        println 'Stand-in caDSR query service: http://localhost:' + port + '/cadsrapi41/services/cadsrapi41Service?wsdl'
        Thread.currentThread().join()
    }

    private static ArrayOfXsdAnyType answer(List objects) {
        def result = new ArrayOfXsdAnyType()
        result.item.addAll(objects.collect { StandInData.shallow(it) })
        return result
    }

    ArrayOfXsdAnyType query(String targetClassName, Object criteria, int startIndex) {
        return answer(data.query(targetClassName, criteria).drop(startIndex).take(data.recordsPerQuery))
    }

    ArrayOfXsdAnyType queryObject(String targetClassName, Object criteria) {
        return answer(data.query(targetClassName, criteria).take(data.maximumRecordsPerQuery))
    }

    ArrayOfXsdAnyType getAssociation(Object source, String associationName, int startIndex) {
        return answer(data.association(source, associationName).drop(startIndex).take(data.recordsPerQuery))
    }

    int getTotalNumberOfRecords(String targetClassName, Object criteria) {
        return data.query(targetClassName, criteria).size()
    }

    int getRecordsPerQuery() {
        return data.recordsPerQuery
    }

    int getMaximumRecordsPerQuery() {
        return data.maximumRecordsPerQuery
    }

    String getVersion() {
        return data.version
    }
}
