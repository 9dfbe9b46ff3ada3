/*
 * Upgrades a stored Realm database schema, step by step, from any older version to the current
 * one. Realm calls it when the stored schema version is below the configured one. Each block is
 * guarded by oldVersion < N, so a database at version k runs every later block in ascending order:
 * oldVersion 11 runs blocks 12, 13 and 14. Blocks add classes, fields and indexes through the
 * dynamic schema, and transform callbacks give existing rows starting values. Later blocks rely on
 * earlier ones, such as block 7 indexing the nameLowerCase field added in block 6.
 */
package pl.selvalor.ks_aow.model.migration

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import pl.selvalor.ks_aow.model.MatchedScanState
import java.util.Date

class RealmMigrations: RealmMigration {
    /**
     * Only oldVersion decides which blocks run; newVersion is not read. Each step edits the same
     * schema object in place.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        // REQUIRED fields cannot hold null, so every existing row is given a value in the
        // transform. Quantity is copied from the linked scannedItem, or set to 0 when the link is
        // null.
        if(oldVersion <1) {
            schema.get("MatchedScanRealm")!!
                .addField("isLocal", Boolean::class.java, FieldAttribute.REQUIRED)
                .addField("state", Int::class.java, FieldAttribute.REQUIRED)
                .addField("quantity", Float::class.java, FieldAttribute.REQUIRED)
                .addField("info", String::class.java)
                .transform { obj ->
                    val scannedItem = obj.get<DynamicRealmObject>("scannedItem")
                    obj.setBoolean("isLocal", true)
                    // The state is stored as the enum ordinal, so reordering MatchedScanState
                    // constants would change what stored integers mean.
                    obj.setInt("state", MatchedScanState.OK.ordinal )
                    if(scannedItem != null){
                        obj.setFloat("quantity", scannedItem.getFloat("quantity"))
                    } else {
                        obj.setFloat("quantity", 0.0f)
                    }


                    // Info has no REQUIRED attribute, so it accepts null here.
                    obj.setString("info", null)
                }
        }
        if(oldVersion <2) {

            // A newly created class has no rows, so it needs no transform; fileName is its primary
            // key.
            schema.create("IndexObjectRealm")
                .addField("fileName", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("date", String::class.java)
                .addField("itemsToVerifyGuid", String::class.java)

        }
        if(oldVersion <3) {

            schema.get("MatchedScanRealm")!!
                .addField("createdAt", Date::class.java)
                .addField("updatedAt", Date::class.java)
                .transform { obj ->
                    val scannedItem = obj.get<DynamicRealmObject>("scannedItem")

                    // When scannedItem is null, the safe call yields null and both dates are
                    // stored as null.
                    obj.setDate("createdAt", scannedItem?.getDate("createdAt") )
                    obj.setDate("updatedAt", scannedItem?.getDate("updatedAt") )
                }
        }
        if(oldVersion <4) {

            // The !! throws if the class is missing, which aborts the migration.
            schema.get("ItemsToVerifyRealm")!!
                .addField("duration", Long::class.java)
                .transform { obj ->
                    obj.setLong("duration", 0)
                }
            // Existing scanned items start with a scannedQuantity of 0 and a duration of 0.
            schema.get("ScannedItemRealm")!!
                .addField("scannedQuantity", Float::class.java)
                .addField("duration", Long::class.java)
                .transform { obj ->
                    obj.setFloat("scannedQuantity", 0.0f)
                    obj.setLong("duration", 0L )
                }
        }
        if(oldVersion <5) {

            // These fields have no transform, so existing rows keep null for them.
            schema.get("ScannedItemRealm")!!
                .addField("scannedCodeType", String::class.java)
                .addField("scannedCodeSource", String::class.java)
                .addField("uploadetAt", Date::class.java)
        }
        if(oldVersion <6) {

            schema.get("ItemToVerifyRealm")!!
                .addField("nameLowerCase", String::class.java)
                .transform { obj ->
                    var name = obj.getString("name")
                    // Null or blank names become the empty string. For example, null or "  "
                    // stores "" in both fields, and "ABC" stores nameLowerCase "abc". The
                    // lowercasing uses the default locale.
                    if(name.isNullOrBlank()){
                        name = ""
                    }

                    obj.setString("name", name)

                    obj.setString("nameLowerCase", name.toLowerCase() )
                }
        }

        if(oldVersion <7){
            // Unlike the !! lookups elsewhere, the ?. calls below skip a class that is absent
            // instead of throwing.
            val docInfoSchema = schema.create("DocInfoRealm")
                    .addField("guid", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("clientId", String::class.java)
                    .addField("appSymbol", String::class.java)
                    .addField("appName", String::class.java)
                    .addField("appVersion", String::class.java)
                    .addField("docVersion", String::class.java)
            schema.get("ItemsToVerifyRealm")?.addRealmObjectField("docInfo", docInfoSchema)
            // Indexing nameLowerCase needs the field created in block 6, which always runs earlier
            // when both apply.
            schema.get("ItemToVerifyRealm")
                    ?.addIndex("nameLowerCase")
                    ?.addIndex("expiryDate")
                    ?.addIndex("lotNumber")

            schema.get("MatchedScanRealm")
                    ?.addIndex("itemsToVerifyGuid")
                    ?.addIndex("scannedItemGuid")
                    ?.addIndex("itemToVerifyGuid")

            schema.get("CodeRealm")?.addIndex("code")
        }
        if(oldVersion <8){

            schema.get("ItemsToVerifyRealm")!!
                    .addField("singleScanCommit", Boolean::class.java)
                    .transform { obj ->
                        obj.setBoolean("singleScanCommit", false)
                    }

            schema.get("ItemToVerifyRealm")!!
                    .addField("ean", String::class.java )
            // A Kotlin Boolean maps to a primitive field, so setNullable is needed to let it hold
            // null. Existing rows get null here rather than false.
            schema.get("ScannedItemRealm")
                    ?.addField("kowalVerificationResult", Boolean::class.java)
                    ?.setNullable("kowalVerificationResult", true)
                    ?.addField("kowalVerificationMessage", String::class.java )

        }
        if(oldVersion <9){

            // As above, setNullable lets quantityBeforeCorrected be null for rows that have never
            // been corrected.
            schema.get("ScannedItemRealm")!!
                    .addField("correctedMatchedScanGuid", String::class.java )
                    .addField("quantityBeforeCorrected", Float::class.java )
                    .setNullable("quantityBeforeCorrected", true)


            // IsActive is REQUIRED, so every existing match is set to active.
            schema.get("MatchedScanRealm")!!
                    .addField("correctedMatchedScanGuid", String::class.java )
                    .addField("isActive", Boolean::class.java, FieldAttribute.REQUIRED )
                    .transform { obj ->
                        obj.setBoolean("isActive", true )
                    }

        }
        if(oldVersion <10){

            schema.get("ItemsToVerifyRealm")!!
                    .addField("aiGroupId", String::class.java)
                    .addField("correctionEnabled", Boolean::class.java)
                    .transform { obj ->
                        obj.setBoolean("correctionEnabled", false )
                    }
        }
        if(oldVersion <11){

            // Matches that exist before this version are treated as already processed.
            schema.get("MatchedScanRealm")!!
                    .addField("isProcessed", Boolean::class.java)
                    .transform { obj ->
                        obj.setBoolean("isProcessed", true )
                    }
        }

        if(oldVersion <12){

            schema.get("ScannedItemRealm")!!
                    .addField("itemName", String::class.java)
                    .addField("notes", String::class.java)
        }

        if(oldVersion <13){
            val itemRealm = schema.create("ItemRealm")
            schema.get("ScannedItemRealm")

            // The new ItemRealm class is keyed by guid and has no rows yet, so no defaults are
            // set.
            itemRealm.addField("guid", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("blozNumber", String::class.java)
                    .addField("dose", String::class.java)
                    .addField("ean", String::class.java)
                    .addField("form", String::class.java)
                    .addField("itemPackage", String::class.java)
                    .addField("name", String::class.java)
                    .addField("createdAt", Date::class.java)
                    .addField("code", String::class.java)
                    .addField("itemsToVerifyGuid", String::class.java)
        }

        if(oldVersion <14){

            // Existing ItemsToVerifyRealm rows start with enableKowal set to true.
            schema.get("ItemsToVerifyRealm")!!
                .addField("enableKowal", Boolean::class.java)
                .transform { obj ->
                    obj.setBoolean("enableKowal", true )
                }

        }
    }
}
