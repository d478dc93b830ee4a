/*
 * Mutable settings for one wizard step, with defaults for a file-selector prompt.
 */
package net.bridedor.metadatatool.ui.swing

class WizardDialogDescription {
    def dialog = null
    def type = 'FILE_SELECTOR'
    def windowTitle = "Select File"
    def description = "Select a file."
    def checkboxLabel = null
    def checkboxSelected = true
    def inputLabel = "File name:"
    def inputValue = ""
    def context = [:]
    /**
     * The default ignores its index and wizard-list arguments and returns true.
     */
    Closure beforeNextAction = { int index, List<WizardDialogDescription> wizards -> return true }
    /**
     * The default ignores its arguments and returns false.
     */
    Closure finishAction = { int index, List<WizardDialogDescription> wizards -> return false }
}
