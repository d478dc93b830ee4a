/*
 * Retrieves caDSR domain objects of a named target class that are related to a given parent
 * object, through a web service client. retrieve chooses the path: a DataElement wanted for an
 * AdministeredComponentClassSchemeItem parent is found by an HQL query on the application service,
 * then fetched again through the web service by its id. Every other pairing goes straight to
 * wsRetrieve. wsRetrieve builds a criteria object of the parent's class carrying only its id,
 * queries while locked on the client, and passes the raw return to computeRetrievalResult.
 */
package net.bridedor.cadsrapi41

import gov.nih.nci.system.client.ApplicationServiceProvider
import gov.nih.nci.system.query.hibernate.HQLCriteria
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Instances of this class retrieve objects from caDSR.
 */
class Target extends Retriever {

  static Log log = LogFactory.getLog(Target.class)

  /** Package name for target classes. */
  String targetPackageName = 'gov.nih.nci.cadsr.domain'

  /**
   * Class name for target class retrieved.
   */
  String targetClassName

  /**
   * Constructor needs target class name.
   */
  Target(targetClassName) {
    this.targetClassName = targetClassName
  }

  /**
   * Get the qualified name of the class of objects retrieved.
   */
  def qualifiedTargetName() {
    assert targetPackageName
    assert targetClassName
    // For example, 'DataElement' gives 'gov.nih.nci.cadsr.domain.DataElement'.
    return targetPackageName + '.' + targetClassName
  }
  
  /**
   * Use HQL to retrieve a DataElement related to an
   * AdministeredComponentClassSchemeItem.
   */
  def hqlRetrieveAccsiDataElement(WSClient wsClient, parentObj) {
        def appService = ApplicationServiceProvider.getApplicationService()

      def hql = 'from gov.nih.nci.cadsr.domain.DataElement de' + ' where de.administeredComponentClassSchemeItemCollection.id' + ' = ?'
      def resultList = 
        appService.query(new HQLCriteria(hql, [parentObj.id]))

      // With no matching row, null is returned instead of passing an empty list to
      // computeRetrievalResult.
      if (resultList == null || resultList.size() < 1) {
        return null
      }

      // At most one DataElement is expected per scheme item, so a second match fails this
      // assertion.
      assert resultList.size() == 1
      def criteria = wsClient.create('gov.nih.nci.cadsr.domain.jaxb.DataElement')
      criteria.id = resultList[0].id
      return wsRetrieve(wsClient, criteria)
  }

  def wsRetrieve(WSClient wsClient, parentObj) {
        /* Create a criteria based on the parentObj, which can be any
         * caDSR object.  It establishes the search parameter used to query
         * the caDSR.
         */
        def criteria = wsClient.create(parentObj.class.name)
        // Only the id is copied, so the query matches the parent by identity alone.
        criteria.id = parentObj.id

        /* Query the web service while holding a lock on the client.
         */
        def wsResult = null
        // Locking on the client serializes queries from callers that share one client.
        synchronized (wsClient) {
          wsResult = wsClient.queryObject(qualifiedTargetName(), criteria)
        }
        return computeRetrievalResult(wsClient, wsResult.item)
  }
  
  /**
   * Generic retrieval method to get the objects referenced by an object in
   * the caDSR.
   * 
   * @param wsClient an instance of a web service client.
   * @param parentObj the parent object whose related objects are desired.
   */
  def retrieve(WSClient wsClient, parentObj) {
      log.trace('retrieve: ' + parentObj.class.name + ': ' +
              targetClassName + System.properties['line.separator'] +
              parentObj.id)
      // Only this one class pairing takes the HQL path.
      if (targetClassName=='DataElement' &&
              parentObj.class.name ==
              'gov.nih.nci.cadsr.domain.jaxb.AdministeredComponentClassSchemeItem') {
        return hqlRetrieveAccsiDataElement(wsClient, parentObj)
      }
      return wsRetrieve(wsClient, parentObj)
  }
}
