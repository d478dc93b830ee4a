/*
 * Wraps one shared WSClient for caDSR lookups in the NHLBI context. Each lookup builds criteria
 * through wsClient.create, then either sends them with queryObject or passes them to a retriever
 * factory, and sorts the list that comes back. Every direct queryObject call runs inside a block
 * synchronized on wsClient, so callers on different threads take turns using it. Form lists come
 * back shallow, while full forms and scheme items are fetched by id through retrievers that report
 * to a ProgressMonitor. marshal writes any result to a file as formatted XML.
 */
package net.bridedor.cadsrapi41

import javax.swing.ProgressMonitor
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.bind.Marshaller
import javax.xml.namespace.QName

import net.bridedor.cadsrapi41.jaxb.NamespacePrefixMapper

class WSClientHelper {

    //------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------

    WSClient wsClient

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------

    WSClientHelper(
        URL wsdlLocation,
        boolean useProxyServer,
        String proxyHost, String proxyPort, String proxyUser, String proxyPassword,
        boolean useHttpBasicAuthentication, String httpUser, String httpPassword
    ) {
        // The proxy and HTTP authentication settings go straight to the WSClient; the helper keeps
        // no copy of them.
        wsClient = new WSClient(
            wsdlLocation,
            useProxyServer, proxyHost, proxyPort, proxyUser, proxyPassword,
            useHttpBasicAuthentication, httpUser, httpPassword
        )
    }

    //------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------

    def retrieveCdeReviewClassificationScheme() {

        // This first query is shallow: it only finds the scheme by long name within NHLBI to learn
        // its id.
        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.ClassificationScheme")
        criteria.longName = "NMDP: CDEs to review"
        criteria.context = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Context")
        criteria.context.name = "NHLBI"

        def wsResult = null
        synchronized(wsClient) {

            wsResult = wsClient.queryObject("gov.nih.nci.cadsr.domain.ClassificationScheme", criteria)
        }
        // Only the first match is used, and the asserts fail when no scheme or no id comes back.
        def cdeReviewClassificationScheme = wsResult.item[0]
        assert cdeReviewClassificationScheme != null
        assert cdeReviewClassificationScheme.id != null

        // A fresh criteria object holding only the id drives the deep retrieval, so the name and
        // context filters are not applied again.
        criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.ClassificationScheme")
        criteria.id = cdeReviewClassificationScheme.id

        cdeReviewClassificationScheme =
            new ClassificationSchemeItemRetrieverFactory()
                .newRetriever("classificationScheme")
                .retrieve(wsClient, criteria)
        assert cdeReviewClassificationScheme != null
        assert cdeReviewClassificationScheme.classSchemeClassSchemeItemCollection != null
        // The item list is sorted in place because the sorted result is not reassigned. Ties on
        // long name fall back to publicID and then version, so items "A"/5 and "A"/7 come out in
        // that order.
        cdeReviewClassificationScheme.classSchemeClassSchemeItemCollection.item
            .sort({ a, b ->
                def csi_a = a.classificationSchemeItem
                def csi_b = b.classificationSchemeItem
                def cmp = csi_a.longName <=> csi_b.longName
                if (cmp != 0) return cmp
                cmp = csi_a.publicID <=> csi_b.publicID
                if (cmp != 0) return cmp
                return csi_a.version <=> csi_b.version
            })

        return cdeReviewClassificationScheme
    }

    def retrieveReleasedFormList(boolean hideNonProtocolReleasedForms) {

        def formList = retrieveFormList("RELEASED")
        def resultList = null

        def trialFormList = retrieveFormList("APPRVD FOR TRIAL USE")

        // The filter sends one Protocol query per released form, with the form id as the criteria,
        // and keeps a form only if at least one protocol comes back.
        if (hideNonProtocolReleasedForms) {
            resultList = []
            formList?.each() {
                def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Form")
                criteria.id = it.id
                def wsResult = null
                synchronized(wsClient) {
                    wsResult = wsClient.queryObject("gov.nih.nci.cadsr.domain.Protocol", criteria)
                }
                if (wsResult.item?.size() > 0) {
                    resultList.add(it)
                }
            }
        } else {
            resultList = formList
        }

        // Trial-use forms are appended after the released ones without filtering, so they appear
        // even when the filter is on; + builds a new list.
        return resultList + trialFormList
    }

    def retrieveDraftNewFormList() {

        return retrieveFormList("DRAFT NEW")
    }

    def retrieveFormList(status) {

        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Form")
        // status is a workflow status name such as "RELEASED" or "DRAFT NEW", as passed by the
        // methods above.
        criteria.workflowStatusName = status
        criteria.context = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Context")
        criteria.context.name = "NHLBI"

        def wsResult = null
        synchronized(wsClient) {
            wsResult = wsClient.queryObject("gov.nih.nci.cadsr.domain.Form", criteria)
        }
        def shallowFormCollection = wsResult.item
        assert shallowFormCollection != null

        // Same in-place ordering as the scheme items: long name, then publicID, then version.
        shallowFormCollection.sort({ a, b ->
            def cmp = a.longName <=> b.longName
            if (cmp != 0) return cmp
            cmp = a.publicID <=> b.publicID
            if (cmp != 0) return cmp
            return a.version <=> b.version
        })

        return shallowFormCollection
    }

    def retrieveFormQuestionCount(String id) {

        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Module")
        criteria.form = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Form")
        criteria.form.id = id
        // fixed estimate; no count query is sent
        synchronized(wsClient) {
            return 1000
        }
    }

    /**
     * expandValueDomain defaults to false; it and the Question type name configure the
     * RetrieverFactory before the form retriever is created.
     */
    def retrieveForm(String id, ProgressMonitor progressMonitor, Boolean expandValueDomain = false) {

        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.Form")
        criteria.id = id
        def retriever = new RetrieverFactory(
            progressMonitor,
            "gov.nih.nci.cadsr.domain.jaxb.Question",
            expandValueDomain
        ).newRetriever("form")
        return retriever.retrieve(wsClient, criteria)
    }

    def retrieveCscsiItemCount(String id) {

        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.ClassSchemeClassSchemeItem")
        criteria.id = id
        // fixed estimate; no count query is sent
        synchronized(wsClient) {
            return 1000
        }
    }

    def retrieveClassSchemeClassSchemeItem(String id, ProgressMonitor progressMonitor) {

        def criteria = wsClient.create("gov.nih.nci.cadsr.domain.jaxb.ClassSchemeClassSchemeItem")
        criteria.id = id
        // The factory gets the progress monitor and the AdministeredComponentClassSchemeItem type
        // name before the retriever is made for this id.
        def retriever = new CurationRetrieverFactory(
            progressMonitor,
            "gov.nih.nci.cadsr.domain.jaxb.AdministeredComponentClassSchemeItem"
        ).newRetriever("classSchemeClassSchemeItem")
        return retriever.retrieve(wsClient, criteria)
    }

    def marshal(obj, String xmlElementName, File outputFile) {

        // The context is rebuilt on every call from three colon-separated JAXB packages, covering
        // domain, UML project and service types.
        JAXBContext jc = JAXBContext.newInstance("gov.nih.nci.cadsr.domain.jaxb" + ":" +
            "gov.nih.nci.cadsr.umlproject.domain.jaxb" + ":" +
            "gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb")
        Marshaller m = jc.createMarshaller()
        // This property name belongs to the JAXB reference implementation; it tells the marshaller
        // to choose namespace prefixes through the NamespacePrefixMapper.
        m.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapper())
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
        // Wrapping obj in a JAXBElement supplies the root element name in the
        // urn:domain.cadsr.nci.nih.gov namespace, so obj's class needs no root-element annotation
        // of its own.
        def el = new JAXBElement( new QName( "urn:domain.cadsr.nci.nih.gov", xmlElementName ), obj.class, obj )
        return m.marshal( el, outputFile )
    }
}
