package com.elbelix.app

/** One theme of the catalogue, as Factory.readTheme reads it. */
data class Item(val name: String, val packname: String, val time: Long, val thumb: String)
