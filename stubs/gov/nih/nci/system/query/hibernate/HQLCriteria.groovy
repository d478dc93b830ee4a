/*
 * STAND-IN, not the caCORE client: an HQL query with its positional parameters, as the stand-in
 * application service (ApplicationService) evaluates it.
 */
package gov.nih.nci.system.query.hibernate

class HQLCriteria {
    String hqlString
    List parameters

    HQLCriteria(String hqlString, List parameters) {
        this.hqlString = hqlString
        this.parameters = parameters
    }
}
