package com.tellarex.app.ui.shell

// Bottom-bar tabs; `raw` feeds the tab test tags.
enum class OnePadelTab(val raw: String) {
    /**
     * The tab bar iterates entries, so declaration order sets the item order.
     */
    Play("play"),
    MyGame("myGame"),
    Circle("circle"),
}
