/*
 * STAND-IN, not the caCORE client: hands out the stand-in application service, which answers from
 * the stand-in data file (standin.StandInData) instead of a caCORE server.
 */
package gov.nih.nci.system.client

import gov.nih.nci.system.applicationservice.ApplicationService

class ApplicationServiceProvider {
    static ApplicationService getApplicationService() {
        return new ApplicationService()
    }
}
