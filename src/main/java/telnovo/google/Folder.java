/*
 * Declares an empty class with no fields, methods or behavior.
 */
package telnovo.google;

public class Folder {

}
