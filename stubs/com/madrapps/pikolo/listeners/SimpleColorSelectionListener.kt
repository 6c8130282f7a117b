// Stand-in for the colour picker library's listener, which no registry here serves.
package com.madrapps.pikolo.listeners

open class SimpleColorSelectionListener {
    open fun onColorSelected(color: Int) {}
}
