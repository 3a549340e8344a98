/*
 * Pairs a status code with a payload and turns it into a map with the keys "code" and "content".
 */
package com.zenlerex.bleaircleaner.bean

data class FlutterMessage (
    val code : Int,
    val content : Any
){
    fun toHashMap() : HashMap<String,Any> {
        val hashMapOf = HashMap<String, Any>()
        hashMapOf["code"] = code
        hashMapOf["content"] = content
        return hashMapOf
    }
}
