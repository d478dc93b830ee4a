/*
 * STAND-IN, not the caDSR: the objects that the stand-in caDSR API 4.1 query service and the
 * stand-in caCORE client answer from, loaded from the data file cadsr-data.json (from the path in
 * the system property cadsr.standin.data, else from the class path). Each record becomes a JAXB
 * bean of the generated domain classes; a property whose type is a domain bean or an
 * ArrayOfXsdAnyType holds the records named by id.
 */
package standin

import gov.nih.nci.cadsrapi.cadsrapi41.services.cadsrapi41service.jaxb.ArrayOfXsdAnyType
import groovy.json.JsonSlurper

class StandInData {

    static final List PACKAGES = ['gov.nih.nci.cadsr.domain.jaxb', 'gov.nih.nci.cadsr.umlproject.domain.jaxb']

    private static StandInData shared

    String version
    int recordsPerQuery
    int maximumRecordsPerQuery
    List objects = []

    static synchronized StandInData get() {
        if (!shared) {
            String path = System.getProperty('cadsr.standin.data')
            shared = new StandInData(path ? new File(path).text
                : StandInData.getResource('/cadsr-data.json').getText('UTF-8'))
        }
        return shared
    }

    StandInData(String json) {
        def data = new JsonSlurper().parseText(json)
        version = data.version
        recordsPerQuery = data.recordsPerQuery
        maximumRecordsPerQuery = data.maximumRecordsPerQuery
        Map byId = [:]
        data.records.each { byId[it.id] = domainClass(it['class']).newInstance() }
        data.records.each { record ->
            def bean = byId[record.id]
            record.each { String name, value ->
                if (name == 'class') return
                Class type = bean.metaClass.getMetaProperty(name).type
                if (type == ArrayOfXsdAnyType) {
                    def array = new ArrayOfXsdAnyType()
                    array.item.addAll(value.collect { byId[it] })
                    bean[name] = array
                } else {
                    bean[name] = isBeanType(type) ? byId[value] : value.asType(type)
                }
            }
            objects << bean
        }
    }

    /** The generated class for 'Form', 'gov.nih.nci.cadsr.domain.Form' or its JAXB name. */
    static Class domainClass(String name) {
        String simpleName = name.tokenize('.').last()
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + '.' + simpleName, true, StandInData.classLoader)
            } catch (ClassNotFoundException e) {
            }
        }
        throw new IllegalArgumentException('Unknown caDSR class: ' + name)
    }

    static boolean isBeanType(Class type) {
        return type.package?.name in PACKAGES
    }

    /** The beans and collection items that a bean's properties hold. */
    static List references(bean) {
        return beanProperties(bean).values().collectMany { value ->
            value instanceof ArrayOfXsdAnyType ? value.item : isBeanType(value.getClass()) ? [value] : []
        }
    }

    static Map beanProperties(bean) {
        return bean.properties.findAll { name, value -> name != 'class' && value != null }
    }

    /** Every non-null simple property of the example, nested ones included, equals the bean's. */
    static boolean matches(example, bean) {
        return beanProperties(example).every { name, value ->
            if (value instanceof ArrayOfXsdAnyType) return true
            def actual = bean.hasProperty(name) ? bean[name] : null
            isBeanType(value.getClass()) ? actual != null && matches(value, actual) : value == actual
        }
    }

    /** A copy holding the simple properties only, as a query answer holds them. */
    static shallow(bean) {
        def copy = bean.getClass().newInstance()
        beanProperties(bean).each { name, value ->
            if (!(value instanceof ArrayOfXsdAnyType) && !isBeanType(value.getClass())) copy[name] = value
        }
        return copy
    }

    /**
     * Query by example when the criteria is of the target class; otherwise the stored objects of
     * the target class related, in either direction, to the objects that match the criteria.
     */
    List query(String targetClassName, criteria) {
        Class target = domainClass(targetClassName)
        List examples = objects.findAll { criteria.getClass().isInstance(it) && matches(criteria, it) }
        if (target.isAssignableFrom(criteria.getClass())) {
            return examples
        }
        return objects.findAll { candidate ->
            target.isInstance(candidate) && examples.any { example ->
                references(candidate).any { it.is(example) } || references(example).any { it.is(candidate) }
            }
        }
    }

    /** The objects held under the named property of the stored object with the source's id. */
    List association(source, String associationName) {
        def stored = objects.find { source.getClass().isInstance(it) && it.id == source.id }
        if (stored == null) {
            return []
        }
        if (!stored.hasProperty(associationName)) {
            throw new IllegalArgumentException('Unknown association: ' + associationName)
        }
        def value = stored[associationName]
        return value instanceof ArrayOfXsdAnyType ? value.item : value == null ? [] : [value]
    }

    /** The stored objects of a class with a value equal to the given one at the end of a path. */
    List findByPath(String className, String path, value) {
        Class type = domainClass(className)
        return objects.findAll { bean ->
            type.isInstance(bean) && path.tokenize('.').inject([bean]) { List beans, String name ->
                beans.collectMany { b ->
                    def v = b[name]
                    v instanceof ArrayOfXsdAnyType ? v.item : v == null ? [] : [v]
                }
            }.contains(value)
        }
    }
}
