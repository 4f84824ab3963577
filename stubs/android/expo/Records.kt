/*
 * Stand-in for expo-modules-core's records: a Record's @Field properties are filled from the JS
 * object passed as an argument, by their names.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
