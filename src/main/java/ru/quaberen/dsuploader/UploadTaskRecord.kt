/*
 * Holds one upload task: id, target url, headers, local source uri, mime type, plus length,
 * size_bytes and offset, whose setters are private.
 */
package ru.quaberen.dsuploader

import Ab.a_2
import Ab.e_2

import Lc.M_2

class UploadTaskRecord : e_2 {
    @a_2
    val task_id: String = ""

    @a_2
    val url: String = ""

    @a_2
    val headers: Map<String, String> = M_2.i()

    @a_2
    val local_uri: String = ""

    @a_2
    val mime: String = ""

    @a_2
    var length: Double = 0.0
        private set

    @a_2
    var size_bytes: Double = 0.0
        private set

    @a_2
    var offset: Double = 0.0
        private set
}
