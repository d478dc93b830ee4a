package net.bridedor.cadsrapi41

import javax.swing.ProgressMonitor

import standin.QueryServiceStandIn

/** Starts the stand-in query service once, on a free local port, for all tests. */
class StandInService {

    private static URL wsdl
    private static Object form

    static synchronized URL wsdl() {
        if (!wsdl) {
            int port = new ServerSocket(0).withCloseable { it.localPort }
            QueryServiceStandIn.start(port)
            wsdl = new URL("http://localhost:${port}/cadsrapi41/services/cadsrapi41Service?wsdl")
        }
        return wsdl
    }

    static WSClientHelper helper() {
        return new WSClientHelper(wsdl(), false, null, null, null, null, false, null, null)
    }

    /** The deep form F1 as retrieveForm returns it, fetched once. */
    static synchronized deepForm() {
        if (!form) {
            form = helper().retrieveForm('F1', new RecordingMonitor(1000), true)
        }
        return form
    }
}

/** A ProgressMonitor that records its progress and can be cancelled without a display. */
class RecordingMonitor extends ProgressMonitor {
    List values = []
    Integer cancelAt = null

    RecordingMonitor(int maximum) {
        super(null, 'test', null, 0, maximum)
    }

    void setProgress(int value) {
        values << value
    }

    boolean isCanceled() {
        return cancelAt != null && values && values.last() >= cancelAt
    }
}
