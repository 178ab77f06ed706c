/*
 * Wraps a list of integer ids in a single object.
 */
package com.obtenor.paint.gson.material

class MaterialIds(val ids: List<Int>)
