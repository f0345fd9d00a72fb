/*
 * Declares an empty package-private class with no members of its own.
 */
package weblogic.controls.properties;

class ManifestMerger$1 {}
