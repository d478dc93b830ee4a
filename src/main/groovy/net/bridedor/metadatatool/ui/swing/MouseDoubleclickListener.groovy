/*
 * Runs a supplied closure when the left mouse button is double-clicked on the component this
 * listener is attached to.
 */
package net.bridedor.metadatatool.ui.swing

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import groovy.lang.Closure

class MouseDoubleclickListener extends MouseAdapter {

    Closure doubleclickClosure = null

    public MouseDoubleclickListener(Closure c) {
        super()
        doubleclickClosure = c
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only an exact count of two fires, so a triple click runs the closure once, not twice.
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 2)
            doubleclickClosure.call()
    }
}
