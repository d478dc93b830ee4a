/*
 * Fetches the objects linked to a parent through a named association. It sends the web-service
 * client a new object of the parent's class that carries only the parent's id, and passes the
 * reply's item list to the inherited computeRetrievalResult.
 */
package net.bridedor.cadsrapi41

/**
 * retrieves an object connected to the given parent object using
 * the given association name
 */
class Association extends Retriever {
    String associationName

    Association(Object associationName) {
        this.associationName = associationName
    }

    Object retrieve(WSClient wsClient, Object parentObj) {        
        Object source = wsClient.create(parentObj.class.name)
        source.id = parentObj.id
        Object wsResult = null
        // Locking on the client means threads that share it make only one association call at a
        // time.
        synchronized(wsClient) {
            wsResult = wsClient.getAssociation(source, associationName, 0)
        }
        return computeRetrievalResult(wsClient, wsResult.item)
    }
	
}
