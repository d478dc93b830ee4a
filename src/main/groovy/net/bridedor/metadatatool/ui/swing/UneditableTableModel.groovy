/*
 * Read-only table model that keeps DefaultTableModel's row and column vectors but refuses editing
 * of any cell.
 */
package net.bridedor.metadatatool.ui.swing

import javax.swing.table.DefaultTableModel

class UneditableTableModel extends DefaultTableModel {
    UneditableTableModel(Vector data, Vector columnNames) {
        super(data, columnNames)
    }

    boolean isCellEditable(int row, int column) {
        return false
    }
}
