/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package weblogic.controls.properties;

class AnnotationManifestProcessor$1 {}
