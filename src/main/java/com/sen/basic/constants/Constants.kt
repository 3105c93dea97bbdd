package com.sen.basic.constants

object Constants {
    /**
     * False until the app has marked that this is not the first launch.
     */
    var notFirst = false
}
