/*
 * Maps a list index to a content type by passing the item at that index to the given function.
 */
package it.cyronor.ui

/**
 * Every classId takes the same path. The index must lie within items, or the lookup throws.
 */
class TrainSearchTabItemRenderer( private val contentType: (Any?) -> Any?, private val items: List<Any?>, private val classId: Int ) : (Int) -> Any? { override fun invoke(index: Int): Any? { 
        when(classId) {
            
                0 -> return contentType(items[index])
                        
                1 -> return contentType(items[index])
                        
                2 -> return contentType(items[index])
                        
                else -> return contentType(items[index])
                        
        }
}

}
