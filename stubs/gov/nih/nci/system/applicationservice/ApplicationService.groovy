/*
 * STAND-IN, not the caCORE client: evaluates HQL of the form
 * "from <class> <alias> where <alias>.<path> = ?" against the stand-in data (standin.StandInData),
 * the path possibly crossing a collection, and returns shallow copies of the matching objects.
 */
package gov.nih.nci.system.applicationservice

import gov.nih.nci.system.query.hibernate.HQLCriteria
import standin.StandInData

class ApplicationService {
    List query(HQLCriteria criteria) {
        def match = criteria.hqlString =~ /^\s*from\s+(\S+)\s+(\w+)\s+where\s+\2\.([\w.]+)\s*=\s*\?\s*$/
        if (!match) {
            throw new IllegalArgumentException('Unsupported HQL: ' + criteria.hqlString)
        }
        return StandInData.get().findByPath(match[0][1], match[0][3], criteria.parameters[0])
            .collect { StandInData.shallow(it) }
    }
}
