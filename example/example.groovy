/*
 * The README example: what a caller of the library does, against the query service at the WSDL
 * URL given as the first argument (the stand-in in stubs/ by default). Files go to target/example.
 */
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTextField
import javax.swing.ProgressMonitor
import java.awt.event.ItemEvent
import java.awt.event.MouseEvent

import net.bridedor.cadsrapi41.POIHelper
import net.bridedor.cadsrapi41.WSClientHelper
import net.bridedor.metadatatool.ui.swing.CheckboxCheckedListener
import net.bridedor.metadatatool.ui.swing.MouseDoubleclickListener
import net.bridedor.metadatatool.ui.swing.UneditableTableModel
import net.bridedor.metadatatool.ui.swing.WizardDialogDescription

def wsdl = new URL(args ? args[0] : 'http://localhost:8080/cadsrapi41/services/cadsrapi41Service?wsdl')
def out = new File('target/example')
// mkdirs also creates target when it is missing, and just returns false when the folder already
// exists; the writes in steps 7, 9 and 10 need this folder.
out.mkdirs()
// Formats a form or scheme for printing: null prints as 'none', anything else as long name, public
// ID, version and workflow status. It is passed to collect for the form lists.
def describe = { it == null ? 'none' : "${it.longName} (${it.publicID} v${it.version}, ${it.workflowStatusName})" }

// 1. connect
def helper = new WSClientHelper(wsdl, false, null, null, null, null, false, null, null)
def wsClient = helper.wsClient
def formCriteria = wsClient.create('gov.nih.nci.cadsr.domain.jaxb.Form')
println "1. service version ${wsClient.getVersion()}, ${wsClient.getTotalNumberOfRecords('gov.nih.nci.cadsr.domain.Form', formCriteria)} forms, ${wsClient.getRecordsPerQuery()} records a query"

// 2. the CDE review classification scheme
def scheme = helper.retrieveCdeReviewClassificationScheme()
// Items print in the order the helper returns them, each as the item's long name and public ID.
println "2. scheme ${describe(scheme)}, items: " + scheme.classSchemeClassSchemeItemCollection.item.collect {
    "${it.classificationSchemeItem.longName} (${it.classificationSchemeItem.publicID})" }.join(', ')

// 3. released forms, with and without the protocol filter
println '3. released, protocol forms only: ' + helper.retrieveReleasedFormList(true).collect(describe).join('; ')
// With false, forms that have no protocol stay in the list; the tests expect one more form than
// with true.
println '   released, all: ' + helper.retrieveReleasedFormList(false).collect(describe).join('; ')

// 4. draft new forms
def drafts = helper.retrieveDraftNewFormList()
println '4. draft new: ' + drafts.collect(describe).join('; ')

// 5. one form, deep
def releasedForm = helper.retrieveFormList('RELEASED').find { it.longName.contains('Revision 2.1') }
// find gives the first released form whose long name contains 'Revision 2.1', or null, and reading
// id from null throws here. The question count sets the monitor maximum, and the progress step is
// maximum / 100 + 1 in whole numbers, so a maximum of 250 gives steps of 3.
def monitor = new ProgressMonitor(null, 'Retrieving form', null, 0, helper.retrieveFormQuestionCount(releasedForm.id))
def progress = []
// The Java method is fetched before the override so the closure can still run the Swing behaviour;
// calling setProgress on delegate inside the closure would reach the closure again.
def setProgress = ProgressMonitor.getMethod('setProgress', int)
// Records every value passed to setProgress; only calls dispatched through Groovy's metaclass
// reach this override.
monitor.metaClass.setProgress = { int value -> progress << value; setProgress.invoke(delegate, value) }
def form = helper.retrieveForm(releasedForm.id, monitor, true)
// unique() drops repeated values in place, since the same progress value can be set more than
// once.
println "5. form ${describe(form)}, protocols ${form.protocolCollection.item*.longName}, progress ${progress.unique()}"
form.moduleCollection.item.each { module ->
    println "   module ${module.displayOrder} ${module.longName}: ${module.instruction?.item*.preferredDefinition}"
    module.questionCollection.item.each { q ->
        def vd = q.dataElement.valueDomain
        // Collections are read with ?. so an absent one prints null instead of throwing.
        // Permissible values go through the properties map because only the enumerated value
        // domain class has that property; on a plain value domain the map gives null and ?: prints
        // nothing.
        println "     question ${q.displayOrder} ${q.longName} -> CDE ${q.dataElement.publicID} ${q.dataElement.longName}" +
            ", designations ${q.dataElement.designationCollection?.item*.name}, definitions ${q.dataElement.definitionCollection?.item*.text}" +
            ", documents ${q.dataElement.referenceDocumentCollection?.item*.name}, VD ${vd.longName} ${vd.class.simpleName}" +
            " ${vd.properties.valueDomainPermissibleValueCollection?.item*.permissibleValue*.value ?: ''}" +
            ", valid values ${q.validValueCollection?.item*.longName}"
    }
}
monitor.close()

// 6. one classification scheme item with its data elements, for curation
def cscsi = scheme.classSchemeClassSchemeItemCollection.item.find { it.classificationSchemeItem.longName == 'Zeta items' }
// find matches the item's long name exactly; the item count sets the monitor maximum, with the
// same step rule as in step 5.
monitor = new ProgressMonitor(null, 'Retrieving scheme item', null, 0, helper.retrieveCscsiItemCount(cscsi.id))
def item = helper.retrieveClassSchemeClassSchemeItem(cscsi.id, monitor)
monitor.close()
println "6. scheme item ${item.classificationSchemeItem.longName} in ${item.classificationScheme.longName}:"
// Each link holds one data element. The concept chain below is read without ?., so a data element
// that lacks a concept, object class or derivation rule stops the loop with an exception; only the
// derivations may be absent.
item.administeredComponentClassSchemeItemCollection.item.each {
    def de = it.dataElement
    println "   CDE ${de.publicID} ${de.longName}: concept ${de.dataElementConcept.longName}" +
        " (object class ${de.dataElementConcept.objectClass.longName}, concepts " +
        "${de.dataElementConcept.objectClass.conceptDerivationRule.componentConceptCollection.item*.concept*.preferredName})" +
        ", VD ${de.valueDomain.longName} (${de.valueDomain.represention.longName}), derivations ${de.dataElementDerivationCollection?.item*.id}"
}

// 7. the form as XML
def xml = new File(out, 'form.xml')
// Writes the whole form with 'Form' as the root element; the tests expect indented XML with fixed
// namespace prefixes.
helper.marshal(form, 'Form', xml)
// Only the first three lines are joined, enough to show the start of the document.
println "7. ${xml}: " + xml.readLines().take(3).join(' ')

// 8. read it back
def poiHelper = new POIHelper()
// readCRFFile parses the file back into a new JAXB Form, separate from form.
def readForm = poiHelper.readCRFFile(xml)
println "8. read back ${describe(readForm)} with ${readForm.moduleCollection.item.size()} modules"

// 9. translation workbook
def wb = poiHelper.createCrfTranslationWorkbook(readForm)
def xls = new File(out, 'translation.xls')
poiHelper.writeExcelFile(wb, xls)
// lastRowNum is the zero-based index of the last row, not a count.
println "9. ${xls}: " + (0..<wb.numberOfSheets).collect { "${wb.getSheetName(it)} (${wb.getSheetAt(it).lastRowNum} rows)" }.join(', ')

// 10. report workbook
wb = poiHelper.createCrfReportWorkbook(readForm)
xls = new File(out, 'report.xls')
poiHelper.writeExcelFile(wb, xls)
// The report workbook has a single sheet, which the tests read as 'Sheet0'.
println "10. ${xls}: ${wb.getSheetName(0)} (${wb.getSheetAt(0).lastRowNum} rows)"

// 11. the Swing helpers
def checkbox = new JCheckBox('Use a proxy', false)
def fields = [new JTextField(), new JTextField()]
// The listener enables the fields when the box becomes checked and disables them when it is
// cleared.
checkbox.addItemListener(new CheckboxCheckedListener(checkbox, fields))
// Setting selected fires the item listener at once on this thread, so the fields change before the
// next line reads them.
checkbox.selected = true
// The spread operator copies the enabled flags into a new list, which keeps the checked state
// after the box is cleared.
def enabledWhenChecked = fields*.enabled
checkbox.selected = false
println "11. checkbox on: fields enabled ${enabledWhenChecked}; off: ${fields*.enabled}"
def clicks = 0
def button = new JButton('Open')
// The closure runs only for a left-button event whose click count is exactly 2.
button.addMouseListener(new MouseDoubleclickListener({ clicks++ }))
[1, 2, 3].each { count ->
    button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false, MouseEvent.BUTTON1))
}
// Of the three clicks, only the double click counts, so clicks ends at 1.
println "    single, double and triple click ran the closure ${clicks} time(s)"
def model = new UneditableTableModel(new Vector([new Vector(['2001', 'TED'])]), new Vector(['Public ID', 'Name']))
// The model holds one row of two columns and reports every cell as not editable.
println "    table ${model.rowCount}x${model.columnCount}, editable: ${model.isCellEditable(0, 0)}"
def wizard = new WizardDialogDescription()
// A new description defaults to a file selector titled 'Select File'; beforeNextAction gives true
// and finishAction gives false.
println "    wizard '${wizard.windowTitle}' ${wizard.type}, next: ${wizard.beforeNextAction(0, [wizard])}, finish: ${wizard.finishAction(0, [wizard])}"

// a mistake the library checks for: no WSDL location
try {
    // The null location reaches a Groovy assert in the library, which throws AssertionError rather
    // than an Exception, hence the catch type.
    new WSClientHelper(null, false, null, null, null, null, false, null, null)
} catch (AssertionError e) {
    // A power assert message spans several lines, and the first holds the failed expression.
    println "Mistake: a null WSDL location is refused: ${e.message.readLines()[0]}"
}
