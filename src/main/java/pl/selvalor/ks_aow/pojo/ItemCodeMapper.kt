/*
 * Converts between code strings and code records; a Realm code that is null becomes an empty
 * string.
 */
package pl.selvalor.ks_aow.pojo

import pl.selvalor.ks_aow.model.CodeRealm

class ItemCodeMapper {

    fun fromRealm(codeRealm: CodeRealm): String {
        return codeRealm.code ?: ""
    }

    fun fromString(code: String): ItemCode {
        val itemCode = ItemCode()

        itemCode.code = code

        return itemCode
    }

}
