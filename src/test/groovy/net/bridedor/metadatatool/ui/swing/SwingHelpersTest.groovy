/*
 * Exercises the Swing helpers without showing a window: events come from setting the checkbox
 * state or dispatching mouse events on the component, and the listeners run at once on the test
 * thread.
 */
package net.bridedor.metadatatool.ui.swing

import java.awt.event.MouseEvent

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTextField

import org.junit.Test

class SwingHelpersTest {

    @Test
    void checkboxEnablesAndDisablesItsComponents() {
        def checkbox = new JCheckBox('proxy', false)
        def fields = [new JTextField(), new JTextField()]
        checkbox.addItemListener(new CheckboxCheckedListener(checkbox, fields))
        // Changing selected fires the item listener synchronously.
        checkbox.selected = true
        assert fields*.enabled == [true, true]
        checkbox.selected = false
        assert fields*.enabled == [false, false]
    }

    @Test
    void onlyALeftDoubleClickRunsTheClosure() {
        def clicks = 0
        def button = new JButton()
        button.addMouseListener(new MouseDoubleclickListener({ clicks++ }))
        // The events are a single, double and triple left click and a right double click; only the
        // left double click counts, so clicks ends at 1.
        [[1, MouseEvent.BUTTON1], [2, MouseEvent.BUTTON1], [3, MouseEvent.BUTTON1], [2, MouseEvent.BUTTON3]].each { count, b ->
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false, b))
        }
        assert clicks == 1
    }

    @Test
    void tableModelRefusesEdits() {
        def model = new UneditableTableModel(new Vector([new Vector(['1', 'a'])]), new Vector(['id', 'name']))
        assert !model.isCellEditable(0, 1)
    }

    @Test
    void wizardDescriptionDefaultsToAFileSelectorThatGoesOnAndDoesNotFinish() {
        def wizard = new WizardDialogDescription()
        assert [wizard.type, wizard.windowTitle, wizard.inputLabel] == ['FILE_SELECTOR', 'Select File', 'File name:']
        // With the defaults, moving on is allowed and finishing is not.
        assert wizard.beforeNextAction(0, [wizard])
        assert !wizard.finishAction(0, [wizard])
    }
}
