/*
 * Builds one instance lazily with double-checked locking; the first getInstance call's arguments
 * create it, and later arguments are ignored.
 */
package cloud.renreria.com.wacomcloud

class SingletonHolder<out T, in A, in B>(creator:(A,B)->T){
    private var creator : ((A,B) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg1: A, arg2: B): T{
        val i = instance
        if (i!== null) return i
        return synchronized(this){
            // Rechecked under the lock so that a racing thread cannot create a second instance.
            val i2 = instance
            if (i2 !== null) i2
            else {
                val created = creator!!(arg1,arg2)
                instance = created
                creator = null
                created
            }
        }
    }
}
