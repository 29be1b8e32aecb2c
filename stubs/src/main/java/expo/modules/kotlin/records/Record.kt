// Stand-in for the Expo module runtime's records (expo-modules-core): a JavaScript object is
// converted into a Record class by filling each @Field from the key of the same name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
