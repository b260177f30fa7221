/*
 * Reads one post tag from a map and turns a Long id into a String; a missing left or top throws.
 */
package com.lormerel.closet.social

class PostTag (data: Map<String, Any?>){
    val site: String? = data["site"] as String?
    val id: String? = if ( data["id"] is Long)
                        (data["id"] as Long).toString()
                    else
                        data["id"] as String?
    val text: String? = data["text"] as String?
    val left: Double = (data["left"] as Number).toDouble()
    val top: Double = (data["top"] as Number).toDouble()
}
