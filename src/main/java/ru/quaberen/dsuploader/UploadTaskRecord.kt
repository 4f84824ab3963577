/*
 * Holds one upload task: id, target url, headers, local source uri, mime type, plus length,
 * size_bytes and offset, whose setters are private.
 */
package ru.quaberen.dsuploader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class UploadTaskRecord : Record {
    @Field
    val task_id: String = ""

    @Field
    val url: String = ""

    @Field
    val headers: Map<String, String> = emptyMap()

    @Field
    val local_uri: String = ""

    @Field
    val mime: String = ""

    @Field
    var length: Double = 0.0
        private set

    @Field
    var size_bytes: Double = 0.0
        private set

    @Field
    var offset: Double = 0.0
        private set
}
