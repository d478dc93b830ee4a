/*
 * Enables or disables a list of components to match a checkbox by reapplying its selected state
 * each time an item event arrives.
 */
package net.bridedor.metadatatool.ui.swing

import java.awt.event.ItemEvent
import java.awt.event.ItemListener

import javax.swing.JCheckBox

class CheckboxCheckedListener implements ItemListener {
    JCheckBox checkbox
    List enableDisableList

    public CheckboxCheckedListener(JCheckBox cbx, List lst) {
        super()
        checkbox = cbx
        enableDisableList = lst
    }

    // enables or disables every listed component to match the checkbox state
    @Override
    void itemStateChanged(ItemEvent e) {
        // Nothing is synced at construction, so components keep their state until the checkbox
        // first changes.
        enableDisableList.each {
            it.enabled = checkbox.selected
        }
    }
}
