/*
 * Abstract base for fetching data for a bean through a web service client, then filling named
 * properties on each returned element using retrievers obtained from a shared factory.
 * computeRetrievalResult sorts the raw list with compare and calls retrievePart for each
 * configured property name on each element. retrievePart asks the factory for a retriever keyed by
 * the property name and stores what that retriever's retrieve returns. The factory's progress
 * monitor is shared state, and cancellation is checked before each part and after the loop.
 */
package net.bridedor.cadsrapi41

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Récupère des données du web service et remplit les propriétés demandées.
 */
abstract class Retriever {
    /**
     * logger
     */
    static Log log = LogFactory.getLog(Retriever.class)
    /**
     * Relation un vers plusieurs ?
     */
    Boolean oneToMany = false
    /**
     * Liste des propriétés de la classe à remplir pour chaque élément.
     */
    List propertyNameList = []

    /**
     * Liste des propriétés pour le tri
     */
    List orderBy = ["id"]

    /**
     * Supplies child retrievers and holds the progress monitor, class name and counter shared by
     * all retrievals; it must be set before computeRetrievalResult or retrievePart runs.
     */
    RetrieverFactory factory = null
    /**
     * Récupère des données.
     * @param wsClient le client d'accès au web service
     * @param bean l'objet sémantique contenant l'identifiant (<cde href="#concept">concept</cde> o <cde href="#valueDomain">valueDomain</cde>)
     * @return l'objet xsd:any contenant les données reçues du service
     */
    abstract def retrieve(WSClient wsClient, def bean)

    /**
     * Ajout d'une propriété de la classe dite retourné par le service.
     * @param propertyName le nom de la propriété, éventuellement préfixé par le nom de classe suivi de <code>::</code>
     * @return this
     */
    def addPropertyName(propertyName) {
        // Returning this allows chaining, e.g. addPropertyName("a").addPropertyName("B::b").
        propertyNameList.add(propertyName)
        return this
    }

    /**
     * Permet de classer les éléments de la liste avant les expansions.
     * Par défaut par id croissant.
     */
    int compare(a, b) {
        int result = 0
        // Keys are compared in order and the first non-zero result wins; with orderBy
        // ["name","id"], equal names leave 0 so id decides, while an empty or null orderBy makes
        // every pair equal.
        orderBy?.each {
            if (result == 0) {
                result = a[it] <=> b[it]
            }
        }
        return result
    }

    /**
     * Trie les résultats, remplit leurs propriétés et met à jour la progression.
     * Renvoie l'unique élément, ou un ArrayOfXsdAnyType pour une relation plusieurs.
     */
    def computeRetrievalResult(WSClient wsClient, List wsResultList) {
        // A null or empty list gives null for both single and many relations.
        if (!wsResultList) {
            return null
        }
        // Groovy's List.sort with a closure sorts in place, so the caller's list is reordered too.
        def sortedResultList = wsResultList.sort {a, b -> compare(a, b)}
        sortedResultList.each {object ->
            propertyNameList?.each {propertyName ->
                retrievePart(object, propertyName, wsClient)
            }
            if (factory.progressMonitor) {
                // Only elements of the tracked class advance the counter, but the monitor is
                // refreshed for every element.
                if (factory.progressClassName == object.class.name) {
                    factory.progressAmount++
                }
                factory.progressMonitor.progress = factory.progressAmount
            }
        }
        // On cancellation, partly filled results are discarded.
        if (factory.progressMonitor?.isCanceled()) {
            return null
        }
        if (!oneToMany) {
            assert sortedResultList.size() == 1
            return sortedResultList[0]
        }
        // The class is created through the client by its fully qualified name.
        def result = wsClient.create("gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb.ArrayOfXsdAnyType")
        result.item = sortedResultList
        return result
    }
    /**
     * Méthode de remplissage d'un objet en provenance du web service.
     * @param bean l'objet à remplir
     * @param propertyName le nom de la propriété à récupérer
     * @param wsClient le client du web service
     */
    void retrievePart(Object bean, String propertyName, WSClient wsClient) {
        log.trace("retrievePart: " + bean + ", " + propertyName + ", WSClient")
        // Once cancelled, the property is left unset.
        if (factory.progressMonitor?.isCanceled()) {
            return
        }
        // "a.b.C::x" splits into class name "a.b.C" and property "x"; a name without "::" yields
        // one part.
        def classProp = propertyName.split("::")
        if (classProp.length == 1) {
            //propriété dans l'objet direct
            bean[propertyName] = factory.newRetriever(propertyName).retrieve(wsClient, bean)
        } else {
            def className = classProp[0]
            def propName = classProp[1]
            log.trace("className: " + className + " " + bean.getClass().name)
            // The prefix must equal the full runtime class name; beans of other classes are
            // skipped silently.
            if (bean.getClass().name.equals(className)) {
                log.trace("propName: " + propName)
                bean[propName] = factory.newRetriever(propName).retrieve(wsClient, bean)
            }
        }
    }
}
