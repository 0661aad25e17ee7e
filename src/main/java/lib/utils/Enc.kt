/*
 * Forwards strings to AesECB encrypt and decrypt, always passing the shared seed.
 */
package lib.utils

object Enc {

    var seed = "."

    fun e(str:String):String {
        return AesECB.encrypt(str, seed)
    }

    fun d(str:String):String {
        return AesECB.decrypt(str, seed)
    }

}
